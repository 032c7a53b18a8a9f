/*
 * Callback with a single hook that runs on reconnection.
 */
package com.melsavo.app.delegates;

public interface OnStateChanged {

    void onReconnect();

}
