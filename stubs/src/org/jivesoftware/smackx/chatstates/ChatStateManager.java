// Stand-in for Smack 4.2's ChatStateManager: sends a chat state (XEP-0085) into a Chat when it changes. As the app's
// patched Smack did, the state's name is also put in the message's subType, which the receiving app reads.
package org.jivesoftware.smackx.chatstates;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

import java.util.Map;
import java.util.WeakHashMap;

public class ChatStateManager {

    private static final Map<XMPPConnection, ChatStateManager> INSTANCES = new WeakHashMap<>();

    private final Map<Chat, ChatState> chatStates = new WeakHashMap<>();

    /**
     * Unlike Smack, making a manager here neither advertises the chat-state feature nor watches
     * messages.
     */
    private ChatStateManager() {
    }

    public static synchronized ChatStateManager getInstance(XMPPConnection connection) {
        ChatStateManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatStateManager();
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public void setCurrentState(ChatState newState, Chat chat) throws SmackException.NotConnectedException, InterruptedException {
        if (chat == null || newState == null) {
            throw new IllegalArgumentException("Arguments cannot be null.");
        }
        synchronized (chatStates) {
            if (chatStates.put(chat, newState) == newState) {
                return;
            }
        }
        Message message = new Message();
        message.setSubType(newState.name());
        message.addExtension(new ChatStateExtension(newState));
        chat.sendMessage(message);
    }
}
