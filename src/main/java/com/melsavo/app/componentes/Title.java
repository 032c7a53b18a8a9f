/*
 * Sets the header style in code after the XML attributes are applied: 18sp text and the bold form
 * of the current typeface, replacing any size set in the layout.
 */
package com.melsavo.app.componentes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** Section header: large bold text. */
public class Title extends TextView {

    public Title(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
