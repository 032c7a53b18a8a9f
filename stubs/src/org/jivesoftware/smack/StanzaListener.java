// Stand-in for Smack's StanzaListener; this client hands listeners the <message> stanzas it receives.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface StanzaListener {

    void processStanza(Message message);
}
