// Stand-in for Smack's ChatState: the XEP-0085 chat states.
package org.jivesoftware.smackx.chatstates;

public enum ChatState {
    active, inactive, composing, paused, gone
}
