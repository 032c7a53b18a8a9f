/*
 * Draws a two-thumb range slider and turns touches into values. toX and toValue map linearly
 * between insets of one thumb radius, and all values are held as doubles so any Number type fits.
 * A down event picks the nearer thumb. Each move then drags only that thumb and reports the new
 * range to the listener. Up or cancel releases the thumb. The generic type comes back only when a
 * value is reported, through fromDouble.
 */
package com.melsavo.app.componentes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;

/**
 * Seek bar with two thumbs choosing a range [selected min, selected max] inside [absolute min,
 * absolute max]. Dragging a thumb reports the new range to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin;
    /**
     * Double copies of the limits; absoluteMin is kept only so fromDouble can tell which number
     * type the bar reports.
     */
    private final double min, max;
    private final float thumbRadius, lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept as min <= selectedMin <= selectedMax <= max by both setters and the drag code.
     */
    private double selectedMin, selectedMax;
    private boolean draggingMin, draggingMax;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        absoluteMin = absoluteMinValue;
        min = absoluteMinValue.doubleValue();
        max = absoluteMaxValue.doubleValue();
        selectedMin = min;
        selectedMax = max;
        thumbRadius = Utiles.dpToPixel(12, context);
        lineHeight = Utiles.dpToPixel(4, context);
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current selectedMax, so call order matters. With limits 18–99 and
        // selection 18–99, setting min 30 and then max 25 leaves 30–30. Neither setter calls the
        // listener.
        selectedMin = Math.max(min, Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(max, Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200dp; the height fits one thumb diameter plus the
        // vertical padding.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Utiles.dpToPixel(200, getContext()) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(toX(min), cy - lineHeight / 2, toX(max), cy + lineHeight / 2, paint);
        paint.setColor(getResources().getColor(R.color.naranja_mf, null));
        canvas.drawRect(toX(selectedMin), cy - lineHeight / 2, toX(selectedMax), cy + lineHeight / 2, paint);
        drawThumb(canvas, toX(selectedMin), cy, draggingMin);
        drawThumb(canvas, toX(selectedMax), cy, draggingMax);
    }

    private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
        paint.setColor(getResources().getColor(R.color.naranja_mf, null));
        canvas.drawCircle(x, cy, thumbRadius, paint);
        paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
        canvas.drawCircle(x, cy, thumbRadius * 0.6f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dMin = Math.abs(x - toX(selectedMin)), dMax = Math.abs(x - toX(selectedMax));
                // Returning false on the down event means the rest of this gesture is not
                // delivered to the bar.
                if (Math.min(dMin, dMax) > thumbRadius * 2) return false;
                // Overlapping thumbs: near the top of the range only the lower one can move.
                draggingMin = dMin < dMax || (dMin == dMax && selectedMin > (min + max) / 2);
                draggingMax = !draggingMin;
                // Keeps a scrolling parent from taking over the gesture while a thumb is being
                // dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                double value = toValue(x);
                // Each thumb stops at the other, so the two never cross.
                if (draggingMin) selectedMin = Math.min(value, selectedMax);
                else if (draggingMax) selectedMax = Math.max(value, selectedMin);
                invalidate();
                // Fires on every move, not only on release, with both values converted by
                // fromDouble.
                if (listener != null) listener.onRangeSeekBarValuesChanged(this, fromDouble(selectedMin), fromDouble(selectedMax));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingMin = draggingMax = false;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float toX(double value) {
        float left = getPaddingLeft() + thumbRadius, right = getWidth() - getPaddingRight() - thumbRadius;
        // With min 18, max 99 and a 300px track starting at 30px, the value 58.5 maps to 30 +
        // (40.5 / 81) × 300 = 180.
        return (float) (left + (value - min) / (max - min) * (right - left));
    }

    private double toValue(float x) {
        float left = getPaddingLeft() + thumbRadius, right = getWidth() - getPaddingRight() - thumbRadius;
        // Clamping the fraction to 0..1 pins the value at min or max when the finger goes past
        // either end.
        double fraction = Math.max(0, Math.min(1, (x - left) / (right - left)));
        return min + fraction * (max - min);
    }

    /** Converts back to the bar's number type: Integer bars report rounded values. */
    @SuppressWarnings("unchecked")
    private T fromDouble(double value) {
        // Math.round rounds halves up, so 24.5 is reported as 25; any bar not built with an
        // Integer reports a Double.
        return (T) (absoluteMin instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
    }
}
