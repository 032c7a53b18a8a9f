// Stand-in for Smack's ExtensionElement: a child element of a stanza, known by name and namespace.
package org.jivesoftware.smack.packet;

public interface ExtensionElement {

    String getElementName();

    String getNamespace();
}
