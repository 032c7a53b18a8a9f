// Stand-in for Smack's XMPPConnection: what the chat managers and the app use of a connection
// (implemented by org.jivesoftware.smack.tcp.XMPPTCPConnection).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface XMPPConnection {

    boolean isConnected();

    /** Queues the message for sending; throws if the connection is not (or no longer) open. */
    void sendStanza(Message message) throws SmackException.NotConnectedException;

    /** The listener is called, on the connection's reader thread, with every incoming non-error message. */
    void addAsyncStanzaListener(StanzaListener listener);
}
