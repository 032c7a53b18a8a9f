// Stand-in for the Google Mobile Ads AdListener: the hooks an ad load reports to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
