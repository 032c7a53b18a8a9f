// Stand-in for jxmpp's EntityJid: a Jid with a localpart (user@domain[/resource]).
package org.jxmpp.jid;

public interface EntityJid extends Jid {
}
