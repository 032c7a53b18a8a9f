package com.melsavo.app.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.melsavo.app.R;
import com.melsavo.app.modelos.MFNativeAd;

/**
 * Slot for an external native ad (a banner, or an inline ad in a list row), requested from Google
 * Mobile Ads. The loaded ad is kept with the time it arrived; a load that fails (no fill)
 * collapses the slot.
 */
public class MbfrsAd extends FrameLayout {

    private MFNativeAd anuncio;

    public MbfrsAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Requests the banner ad. */
    public void setVisible() {
        cargar();
    }

    /** Requests the inline ad of a list row. */
    public void setInlineAdVisible() {
        cargar();
    }

    private void cargar() {
        // Each call sends a new request. An ad that arrives replaces the one kept before.
        new AdLoader.Builder(getContext(), getContext().getString(R.string.publicidad_nativo))
                .forNativeAd(ad -> {
                    anuncio = new MFNativeAd();
                    anuncio.setNativeAd(ad);
                    anuncio.setTimestamp(System.currentTimeMillis());
                    // The slot is only made visible once an ad has actually arrived.
                    setVisibility(VISIBLE);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Collapses the slot so an empty ad takes no space.
                        setVisibility(GONE);
                    }
                })
                .build().loadAd(new AdRequest.Builder().build());
    }
}
