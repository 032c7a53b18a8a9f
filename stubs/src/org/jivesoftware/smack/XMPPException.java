// Stand-in for Smack's XMPPException: the server refused a step (SASL authentication, resource binding, session).
package org.jivesoftware.smack;

public class XMPPException extends Exception {

    public XMPPException(String message) {
        super(message);
    }
}
