package com.melsavo.app.utiles;

/**
 * The app's log: every entry goes to android.util.Log at error level under the app's tag unless
 * a tag is given.
 */
public class Log {

    private static final String TAG = "melsavo";

    private Log() {
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into "null", since android.util.Log rejects a null
        // msg.
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
