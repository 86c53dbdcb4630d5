/*
 * Draws its image through one Matrix that both the pinch detector and the drag handler edit in
 * place, while `scale` tracks the zoom applied since the last reset. Each touch goes first to the
 * ScaleGestureDetector and then to a switch that pans by the finger's movement, but only when
 * zoomed in and no pinch is running. resetZoom runs on each new bitmap and each size change: it
 * fits and centres the drawable and switches the scale type to MATRIX, so the matrix takes effect.
 */
package com.galviren.comicchat.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch and pans with a drag. A new bitmap starts unzoomed.
 */
public class ZoomImageView extends ImageView {
    /**
     * Upper bound for `scale`; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_SCALE; dragging pans only while it
     * is above 1.
     */
    private float scale = 1f;
    /**
     * Pointer position of the previous event, so each move pans by the difference from it.
     */
    private float lastX, lastY;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The product is clamped before it is applied. Example: scale 4.5 and factor 1.5
                // give 6.75, clamped to 5, so the factor applied becomes 5 / 4.5 ≈ 1.11 and the
                // zoom stops at the bound.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = next / scale;
                scale = next;
                // Scaling about the focus point keeps the spot between the fingers under them.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    /** Fits the image into the view, centred. */
    private void resetZoom() {
        scale = 1f;
        matrix.reset();
        // Before layout the width and height are 0 and the matrix stays identity; onSizeChanged
        // calls again once they are known. Example: a 2000×1000 drawable in a 1000×1000 view fits
        // at 0.5 as 1000×500 and is shifted down by 250.
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();
            float fit = Math.min(getWidth() / dw, getHeight() / dh);
            matrix.setScale(fit, fit);
            matrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event, including those that end up panning.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch a move only updates lastX and lastY, so the first pan after the
                // pinch does not jump.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }
}
