package com.melsavo.app.componentes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;

/**
 * On/off switch drawn as a track and a knob. It does not flip itself when tapped: its state is set
 * with activarFlag/desactivarFlag by whoever owns the value, and taps only reach the click listener.
 */
public class MToogle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean flag;

    public MToogle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void activarFlag() {
        flag = true;
        invalidate();
    }

    public void desactivarFlag() {
        flag = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is 44x24 dp. resolveSize uses an exact size from the parent instead, and
        // caps the default at an AT_MOST limit.
        setMeasuredDimension(resolveSize(Utiles.dpToPixel(44, getContext()), widthMeasureSpec),
                resolveSize(Utiles.dpToPixel(24, getContext()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2f;
        paint.setColor(getResources().getColor(flag ? R.color.naranja_mf : R.color.gris, null));
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob sits at the right end when on and the left end when off. Its radius is r - h/8,
        // leaving a margin of h/8. For example, h = 24 gives r = 12, a knob radius of 9 and a 3 px
        // margin.
        canvas.drawCircle(flag ? w - r : r, r, r - h / 8f, paint);
    }
}
