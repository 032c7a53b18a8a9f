package com.melsavo.app.componentes.swipe_lista;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a swipe menu: a background, a centred icon and a width in pixels. */
public class SwipeMenuItem {

    private final Context context;
    Drawable background;
    Drawable icon;
    /**
     * Pixels. Item order and widths also decide which item a tap hits.
     */
    int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        // Resolved at once through the item's context.
        icon = context.getDrawable(resId);
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
