// Stand-in for Smack 4.2's (legacy) ChatManager: creates and finds Chats of one connection, and hands each incoming
// message to the chat with its thread id, else to a chat with the sender (bare JID).
package org.jivesoftware.smack.chat;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityJid;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ChatManager {

    private static final Map<XMPPConnection, ChatManager> INSTANCES = new WeakHashMap<>();

    private final XMPPConnection connection;
    private final Map<String, Chat> threadChats = new ConcurrentHashMap<>();

    private ChatManager(XMPPConnection connection) {
        this.connection = connection;
        connection.addAsyncStanzaListener(this::deliver);
    }

    public static synchronized ChatManager getInstanceFor(XMPPConnection connection) {
        ChatManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public Chat createChat(EntityJid userJID) {
        return createChat(userJID, null, null);
    }

    /** A null thread gets a new random id; a thread id that already has a chat throws IllegalArgumentException. */
    public Chat createChat(EntityJid userJID, String thread, ChatMessageListener listener) {
        if (thread == null) {
            thread = UUID.randomUUID().toString();
        }
        Chat chat = new Chat(this, userJID, thread);
        if (threadChats.putIfAbsent(thread, chat) != null) {
            throw new IllegalArgumentException("ThreadID is already used");
        }
        chat.addMessageListener(listener);
        return chat;
    }

    public Chat getThreadChat(String thread) {
        return threadChats.get(thread);
    }

    XMPPConnection getConnection() {
        return connection;
    }

    void closeChat(Chat chat) {
        threadChats.remove(chat.getThreadID(), chat);
    }

    private void deliver(Message message) {
        Chat chat = message.getThread() == null ? null : threadChats.get(message.getThread());
        if (chat == null && message.getFrom() != null) {
            String from = bare(message.getFrom().toString());
            for (Chat candidate : threadChats.values()) {
                if (bare(candidate.getParticipant().toString()).equals(from)) {
                    chat = candidate;
                    break;
                }
            }
        }
        // A message that matches no chat is dropped; Smack instead creates a chat for the sender
        // and tells its ChatManagerListeners.
        if (chat != null) {
            chat.deliver(message);
        }
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }
}
