/*
 * Keeps Title's size and weight, then sets grey text after the attributes, so a textColor set in
 * XML is replaced.
 */
package com.melsavo.app.componentes;

import android.content.Context;
import android.util.AttributeSet;

import com.melsavo.app.R;

/** Grey variant of the section header. */
public class TitleGris extends Title {

    public TitleGris(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(getResources().getColor(R.color.gris, null));
    }
}
