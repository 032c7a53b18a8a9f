/*
 * Callback given a tapped view and its position in a list.
 */
package com.melsavo.app.adaptadores;

import android.view.View;

public interface RecycledViewOnClick {
    void onClick(View view, int position);
}
