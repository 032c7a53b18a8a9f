/*
 * Callback that MFIntersitial calls when its interstitial flow ends, whether the ad was shown or
 * failed.
 */
package com.melsavo.app.delegates;

public interface MFListenerIntersitial {

    void onFinish();

}
