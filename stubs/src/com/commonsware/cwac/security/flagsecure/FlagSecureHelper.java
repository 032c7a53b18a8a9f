// Stand-in for CWAC-Security FlagSecureHelper: makeSecureToast returns a plain Toast.
package com.commonsware.cwac.security.flagsecure;

import android.content.Context;
import android.widget.Toast;

public class FlagSecureHelper {

    public static Toast makeSecureToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
