/*
 * Pair of callbacks asking the implementer to refresh a general counter and a chat counter.
 */
package com.melsavo.app.delegates;

public interface MainDelegate {

    void updateCounter();

    void updateChatCounter();
}
