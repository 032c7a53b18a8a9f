// Stand-in for the Google Mobile Ads native ad; the app only holds references to it (no ad is ever loaded).
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
