/*
 * Turns a SeekBar on its side. Width and height are swapped in measurement and size changes, and
 * the canvas is rotated before the usual drawing. The view handles touches itself: updateFromTouch
 * maps the vertical position to progress. Start, change and stop are reported to the listener
 * stored by setOnSeekBarChangeListener, because the inherited touch handling works along the
 * unrotated axis.
 */
package com.nortaria.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: the minimum at the bottom, the maximum at the top. It is drawn as a
 * horizontal bar turned by -90 degrees, so width and height swap.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept to report touches, which this view handles itself.
        mListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays out its track as a horizontal bar as long as this view is high.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with the specs swapped, and the result is then swapped
        // back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the rotate and translate, a point (x, y) of the horizontal bar lands at (y, height
        // - x). The bar's start is therefore drawn at the bottom and its end at the top.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The rotated thumb only moves when the size is applied again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                updateFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void updateFromTouch(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        float y = event.getY() - getPaddingTop();
        // The position is clamped to the track and inverted. With a 200 pixel track, a touch at y
        // = 50 and max 100, the ratio is 1 - 0.25 = 0.75 and the progress is 75.
        float ratio = 1f - Math.max(0f, Math.min(1f, y / height));
        int progress = Math.round(ratio * getMax());
        // The listener is told only when the progress actually changes, and the change is always
        // marked as coming from the user.
        if (progress != getProgress()) {
            setProgress(progress);
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, true);
            }
        }
    }
}
