/*
 * Pairs a Google Mobile Ads NativeAd with a long timestamp. Nothing here sets them, so they stay
 * null and 0 until the setters run.
 */
package com.melsavo.app.modelos;

import com.google.android.gms.ads.nativead.NativeAd;

public class MFNativeAd {

    private NativeAd nativeAd;
    private long timestamp;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
