package com.melsavo.app.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Slot for an external ad (a banner, or an inline ad in a list row). This build has no ad network,
 * so an ad request never fills and the slot collapses, as a no-fill does.
 */
public class MbfrsAd extends FrameLayout {

    public MbfrsAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Requests the banner ad. */
    public void setVisible() {
        onNoFill();
    }

    /** Requests the inline ad of a list row. */
    public void setInlineAdVisible() {
        onNoFill();
    }

    private void onNoFill() {
        setVisibility(GONE);
    }
}
