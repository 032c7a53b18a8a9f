package com.melsavo.app.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Action-bar options spinner used as a menu: the listener hears only the user's picks (also a
 * repeat of the same option), never the initial selection made when the adapter is set.
 */
public class ABSpinner extends Spinner {

    private OnItemSelectedListener listener;

    public ABSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // Kept here and not handed to Spinner, so selection events Spinner raises itself, such as
        // the initial one when the adapter is set, never reach it.
        this.listener = listener;
    }

    /** Called by the drop-down when the user picks an option. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            // Fired on every call, even for the position already selected.
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
