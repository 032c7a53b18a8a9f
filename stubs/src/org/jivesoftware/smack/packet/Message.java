// Stand-in for Smack 4.2's Message as the app's patched copy has it: the standard to/from/id/body/thread and
// extension elements, plus the app's own fields subType, me, sentAt, confirmAt and personaFromNombre.
// XMPPTCPConnection carries the app fields (except "me", which is relative to the reader) in an extension element.
package org.jivesoftware.smack.packet;

import org.jxmpp.jid.Jid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Smack's Message, this one has no type field: incoming error messages are dropped by the
 * connection, and outgoing ones are always written as chat.
 */
public class Message {

    private Jid to;
    private Jid from;
    private String id;
    private String body;
    private String thread;
    private String subType;
    private boolean me;
    private String sentAt;
    private String confirmAt;
    private String personaFromNombre;
    private final List<ExtensionElement> extensions = new CopyOnWriteArrayList<>();

    public Jid getTo() {
        return to;
    }

    public void setTo(Jid to) {
        this.to = to;
    }

    public Jid getFrom() {
        return from;
    }

    public void setFrom(Jid from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public String getConfirmAt() {
        return confirmAt;
    }

    public void setConfirmAt(String confirmAt) {
        this.confirmAt = confirmAt;
    }

    public String getPersonaFromNombre() {
        return personaFromNombre;
    }

    public void setPersonaFromNombre(String personaFromNombre) {
        this.personaFromNombre = personaFromNombre;
    }

    public ExtensionElement getExtension(String namespace) {
        for (ExtensionElement extension : extensions) {
            if (extension.getNamespace().equals(namespace)) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(ExtensionElement extension) {
        extensions.add(extension);
    }

    /**
     * Smack returns a copy of the extensions; this stub hands out its live list, so adding to the
     * result adds to the message.
     */
    public List<ExtensionElement> getExtensions() {
        return extensions;
    }
}
