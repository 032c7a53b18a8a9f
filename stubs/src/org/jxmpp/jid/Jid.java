// Stand-in for jxmpp's Jid: an XMPP address (localpart@domain/resource) kept as its string form.
package org.jxmpp.jid;

public interface Jid {

    EntityJid asEntityJidIfPossible();

    String intern();
}
