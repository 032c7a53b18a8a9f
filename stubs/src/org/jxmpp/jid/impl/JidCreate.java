// Stand-in for jxmpp's JidCreate: makes Jids from strings (no stringprep; the app's JIDs are <number>@im.melsavo.com).
package org.jxmpp.jid.impl;

import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;

public class JidCreate {

    /**
     * Never validates or throws, and returns an EntityJid even without '@'; jxmpp's from throws
     * XmppStringprepException on malformed input.
     */
    public static Jid from(String jid) {
        return new StringJid(jid);
    }

    private static final class StringJid implements EntityJid {
        private final String jid;

        StringJid(String jid) {
            this.jid = jid;
        }

        @Override
        public EntityJid asEntityJidIfPossible() {
            return jid.indexOf('@') > 0 ? this : null;
        }

        @Override
        public String intern() {
            return jid.intern();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StringJid && jid.equals(((StringJid) o).jid);
        }

        @Override
        public int hashCode() {
            return jid.hashCode();
        }

        @Override
        public String toString() {
            return jid;
        }
    }
}
