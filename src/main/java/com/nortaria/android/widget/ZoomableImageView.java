/*
 * Draws its drawable through a matrix built from a base fit-and-centre matrix followed by a user
 * zoom matrix. Size and drawable changes rebuild the base matrix, while the scale gesture and
 * one-finger scrolls change the zoom matrix. Every change goes through applyMatrix, which corrects
 * the zoom matrix so the image stays over the view and then sets the combined matrix on the view.
 * The zoom level is read from the zoom matrix's scale, which stays between 1 and MAX_ZOOM.
 */
package com.nortaria.android.widget;

import android.annotation.SuppressLint;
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
 * ImageView that shows its image fitted and centred, zooms with two fingers (up to 4x), pans a
 * zoomed image with one finger and goes back to the fitted view on a double tap.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Fits the drawable into the view; it is set only in updateBaseMatrix.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after the base matrix. Identity means the fitted view.
     */
    private final Matrix mZoomMatrix = new Matrix();
    /**
     * The base matrix followed by the zoom matrix, handed to the view for drawing. mRect below is
     * reused scratch space for the mapped image bounds.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect with the matrix scale type.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getZoom();
                float factor = detector.getScaleFactor();
                // Clamps the resulting zoom rather than the step: at zoom 3 a factor of 2 would
                // give 6, so the target becomes 4 and the applied factor 4/3.
                float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
                factor = target / current;
                // Scaling around the focus point keeps the spot between the fingers still.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1f) {
                    // The distances are the previous position minus the new one, so they are
                    // negated to move the image with the finger. An unzoomed image does not pan.
                    mZoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Back to identity, which is the fitted and centred view.
                mZoomMatrix.reset();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onTouchEvent consumes every event, so clicks are raised here.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can set a drawable from XML before this class's fields are
        // initialised. mZoomMatrix is still null then, and the base matrix is built later in
        // onSizeChanged.
        if (mZoomMatrix != null) {
            mZoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event. True is returned so the view keeps receiving the rest of
        // the gesture.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getZoom() > 1f && getParent() != null) {
            // A zoomed image keeps the finger; a pager around it must not take the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * Fits the image into the view, centred.
     */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mBaseMatrix.reset();
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales by the smaller ratio and centres: a 1000x500 image in a 400x400 view
            // scales by 0.4 to 400x200, leaving 100 pixels above and below. Without a drawable, a
            // view size or intrinsic sizes, the base stays identity.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getZoom() {
        float[] values = new float[9];
        mZoomMatrix.getValues(values);
        // The zoom matrix only ever scales uniformly and translates, so its x scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the zoomed image over the view: no empty border while it is larger than the view, and
     * centred along a side where it is smaller.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mZoomMatrix);
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(mRect);

            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            // Along each side, a smaller image is centred and a larger one is pushed so that no
            // gap shows. In a 400 wide view, an image 800 wide with its left at 50 gets dx = -50.
            if (mRect.width() <= viewWidth) {
                dx = (viewWidth - mRect.width()) / 2 - mRect.left;
            } else if (mRect.left > 0) {
                dx = -mRect.left;
            } else if (mRect.right < viewWidth) {
                dx = viewWidth - mRect.right;
            }
            if (mRect.height() <= viewHeight) {
                dy = (viewHeight - mRect.height()) / 2 - mRect.top;
            } else if (mRect.top > 0) {
                dy = -mRect.top;
            } else if (mRect.bottom < viewHeight) {
                dy = viewHeight - mRect.bottom;
            }
            // The correction goes into the zoom matrix so later gestures start from the corrected
            // place. The draw matrix is then rebuilt from it.
            mZoomMatrix.postTranslate(dx, dy);
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mZoomMatrix);
        } else {
            mDrawMatrix.reset();
        }
        setImageMatrix(mDrawMatrix);
    }
}
