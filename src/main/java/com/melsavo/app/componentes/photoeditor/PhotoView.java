package com.melsavo.app.componentes.photoeditor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be zoomed (pinch, or double tap between 1x and 2x) and panned while zoomed.
 * The scale type given fits the image at 1x (FIT_START, FIT_END, FIT_XY, others centre it);
 * the view draws through its own matrix.
 */
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ScaleType fitType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly, bypassing the override, so the view always draws with MATRIX. The
        // override below only records the fit.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                zoomMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed goes back to 1x, and 1x goes to 2x. The factor is divided by the current
                // scale, so at 2.5x the factor is 0.4.
                zoomBy((getScale() > 1.01f ? 1f : 2f) / getScale(), e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Not passed on to ImageView. It only chooses how updateBaseMatrix fits the image.
        fitType = scaleType;
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Scrolls are ignored during a pinch, so one gesture does not both pan and zoom.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        // While zoomed the gestures stay here; at 1x a pager around the view may take the swipe.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        // Always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // The X scale stands for the zoom. Only uniform scales and translations are applied, so X
        // and Y scale stay equal.
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The target scale is clamped to [1, 3]. For example, at 2.5x a factor of 1.5 becomes 1.2,
        // landing on exactly 3x.
        float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
        factor = target / getScale();
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** Fits the image to the view for the scale type and drops any zoom. */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        // The ImageView constructor can get here before this class's fields are set.
        if (zoomMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        Matrix.ScaleToFit fit = fitType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                : fitType == ScaleType.FIT_END ? Matrix.ScaleToFit.END
                : fitType == ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER;
        baseMatrix.setRectToRect(src, dst, fit);
        // A new image, size or fit type drops any zoom.
        zoomMatrix.reset();
        apply();
    }

    /** Shows base x zoom, keeping a zoomed image from leaving gaps or sliding out of the view. */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        // Anything up to 1.01 counts as 1x and snaps back, clearing leftover float drift and pan.
        if (getScale() <= 1.01f) zoomMatrix.reset();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        if (getScale() > 1.01f) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = shift(rect.left, rect.right, getWidth()), dy = shift(rect.top, rect.bottom, getHeight());
            // The correction also goes into zoomMatrix, so the next gesture starts from the
            // clamped position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /** Shift along one axis: a part smaller than the view stays inside it, a larger one covers it. */
    private static float shift(float start, float end, float size) {
        // Worked example with a view 1000 wide: an 800-wide image at -50..750 shifts by 50. A
        // 1500-wide image at 100..1600 shifts by -100, closing the left gap.
        if (end - start <= size) return start < 0 ? -start : end > size ? size - end : 0;
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
