// Stand-in for Smack's SmackException (client-side errors) with the NotConnectedException the app catches.
package org.jivesoftware.smack;

public class SmackException extends Exception {

    protected SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("Client is not, or no longer, connected.");
        }
    }
}
