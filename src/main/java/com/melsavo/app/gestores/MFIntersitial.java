/*
 * Loads one interstitial ad, using the unit id from a string resource, and shows it as soon as it
 * loads. It reports the end of the flow through MFListenerIntersitial. The loaded ad is kept in a
 * static field shared by all instances, and getIntersitialReady exposes that field. The listener's
 * onFinish runs on dismissal, on a failure to show, or on a failure to load.
 */
package com.melsavo.app.gestores;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.melsavo.app.R;
import com.melsavo.app.delegates.MFListenerIntersitial;

public class MFIntersitial {

    /**
     * Set to null only when loading or showing fails. After a normal dismissal it still holds the
     * ad that was shown.
     */
    public static InterstitialAd mInterstitialAd;

    public InterstitialAd getIntersitialReady() {
        return mInterstitialAd;
    }

    /**
     * The content callback is attached right after show is called, and it forwards dismissal and
     * show failure to the listener. A null listener is accepted and is simply not notified.
     */
    public void init(final Activity activity, final MFListenerIntersitial listener) {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(activity, activity.getString(R.string.publicidad_intersitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.show(activity);

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                if(listener!=null){
                                    listener.onFinish();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                mInterstitialAd = null;
                                if(listener!=null){
                                    listener.onFinish();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error

                        mInterstitialAd = null;
                        if(listener!=null){
                            listener.onFinish();
                        }
                    }
                });

    }

}
