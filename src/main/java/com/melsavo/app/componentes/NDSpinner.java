package com.melsavo.app.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** Spinner that also notifies its listener when the user picks the option already selected. */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Must be read before super.setSelection makes the position current. Spinner stays silent
        // for an unchanged position, so notifying only in that case avoids a double call.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
