/*
 * Declares a single no-argument method, stopTasks, for classes to implement.
 */
package com.melsavo.app;

public interface MainMFInterface {
    void stopTasks();
}
