/*
 * Keeps one in-memory draft text per tag in a single lazily created shared instance. Before
 * storing a draft it strips one emoji markup span from the text. Drafts live only in the map, so
 * they are gone when the process ends.
 */
package com.melsavo.app.gestores;

import java.util.HashMap;

public class DraftChatMessageManager {

    private static final String EMOJI_OPEN_TAG = "<em";

    private static final String EMOJI_CLOSE_TAG = "</em>";

    // <em*></em>
    private static final int EMOJI_CLOSE_TAG_INDEX_OFFSET = 5;

    private final HashMap<String, String> draftMessages;


    private static DraftChatMessageManager instance = null;

    private DraftChatMessageManager() {
        draftMessages = new HashMap<>();
    }

    public static DraftChatMessageManager getInstance() {
        if (instance == null) {
            instance = new DraftChatMessageManager();
        }
        return instance;
    }

    /**
     * Only the first "<em" span is located, but replace removes every exact copy of that span;
     * spans written differently stay in the text. For example, "hi <em a></em> x" gives ini 3,
     * close 9 and end 14, so the span is "<em a></em>" and the stored text is "hi  x". A "<em"
     * with no later "</em>" is stored unchanged.
     */
    public void saveDraftMessage(final String tag, final String message) {

        // Check if the message contains emoji tag
        if (message.contains(EMOJI_OPEN_TAG)) {
            final int iniEmoji = message.indexOf(EMOJI_OPEN_TAG);
            final int closeEmoji = message.indexOf(EMOJI_CLOSE_TAG, iniEmoji);
            if (closeEmoji < 0) {
                draftMessages.put(tag, message);
                return;
            }
            final int finEmoji = closeEmoji + EMOJI_CLOSE_TAG_INDEX_OFFSET;

            final String emoji = message.substring(iniEmoji, finEmoji);

            final String messageWithoutEmoji = message.replace(emoji, "");
            draftMessages.put(tag, messageWithoutEmoji);
        } else {
            draftMessages.put(tag, message);
        }
    }

    public String getDraftMessage(final String tag) {
        return draftMessages.get(tag);
    }
}
