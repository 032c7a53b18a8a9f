// Stand-in for Smack 4.2's (legacy) Chat: a conversation with one participant under a thread id.
package org.jivesoftware.smack.chat;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityJid;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Chat {

    private final ChatManager chatManager;
    private final EntityJid participant;
    private final String threadID;
    private final Set<ChatMessageListener> listeners = new CopyOnWriteArraySet<>();

    Chat(ChatManager chatManager, EntityJid participant, String threadID) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadID = threadID;
    }

    public String getThreadID() {
        return threadID;
    }

    public EntityJid getParticipant() {
        return participant;
    }

    /** Addresses the message to the participant, puts this chat's thread id on it and sends it. */
    public void sendMessage(Message message) throws SmackException.NotConnectedException, InterruptedException {
        // Smack's Chat also sets the message type to chat here; this stub leaves the type alone,
        // though XMPPTCPConnection writes type='chat' on every message it sends.
        message.setTo(participant);
        message.setThread(threadID);
        chatManager.getConnection().sendStanza(message);
    }

    public void addMessageListener(ChatMessageListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void close() {
        chatManager.closeChat(this);
        listeners.clear();
    }

    void deliver(Message message) {
        for (ChatMessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }

    @Override
    public String toString() {
        return "Chat [(participant=" + participant + "), (thread=" + threadID + ")]";
    }
}
