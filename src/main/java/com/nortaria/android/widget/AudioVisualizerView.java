/*
 * Draws a single filled circle whose radius follows the loudness of waveform bytes passed to
 * updateVisualizer. updateRenderer turns each byte buffer into a target radius, and updateAmp sets
 * a per-frame step toward it. The animator Runnable then moves drawingAmp by that step every 25 ms
 * and triggers onDraw. The circle's alpha grows with its radius, and its color drifts slightly
 * with each drawn frame. stop() or detaching from the window cancels the animation loop.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.utils.LogUtils;

public class AudioVisualizerView extends View {

    private int backgroundColor = Color.TRANSPARENT;

    private Paint paint;
    private float minRadius = 0;
    private float maxRadius = 0;
    private float drawingAmp = 0;
    /**
     * Radius the animation moves toward. It is reset to minRadius whenever a new value is not
     * larger.
     */
    private int currentAmp = 0;
    /**
     * Pixels added to drawingAmp per frame. Zero means the animator only redraws.
     */
    private float mStep = 0;

    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            // While the gap to currentAmp is at least one step, drawingAmp moves by the step. Once
            // the gap is smaller, both values snap to minRadius, so a grow animation ends by
            // dropping back to the smallest circle.
            if (mStep  !=0){
                if (Math.abs(drawingAmp  - currentAmp) >= Math.abs(mStep)) {
                    drawingAmp = drawingAmp + mStep;
                } else {
                    drawingAmp = (int) minRadius;
                    currentAmp = (int) minRadius;
                }
            }


            // Reposts itself, so the loop keeps running until removeCallbacks is called in stop,
            // release or updateAmp.
            postDelayed(this, 25);

            invalidate();
        }
    };

    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AudioVisualizerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only this constructor reads the minRadius attribute from XML, and it does so before init.
     */
    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioVisualizerView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.AudioVisualizerView_minRadius:
                    minRadius = a.getDimension(attr, minRadius);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
        init(context);

    }

    private void init(Context context) {
        setBackgroundColor(backgroundColor);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces a square view using the smaller measured side, so 300x200 becomes 200x200.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Leaves a 5% margin, so a 200-pixel side gives maxRadius 95.
        maxRadius = ((float) Math.min(w, h) * 0.95f) / 2;
    }

    public void setMinRadius(float val){
        minRadius = val;
    }
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        invalidate();
    }

    public void initView() {
        stop();
        invalidate();
    }

    public void updateVisualizer(byte[] bytes) {
        updateRenderer(bytes);
    }

    public void updateVisualizerFFT(byte[] bytes) {
    }

    /**
     * Splits bytes into maxPart equal parts, sums each part, and returns the largest sum divided
     * by the part length, which is the largest part average. With 1000 bytes and maxPart 10, each
     * part holds 100 bytes, and sums of 2000 and -500 give 20. Because max starts at 0, the result
     * is 0 when every sum is negative.
     */
    private float getMaxAveragePart(byte[] bytes, int maxPart) {
        float[] parts = new float[bytes.length / maxPart];
        int part = bytes.length / maxPart;

        for (int i = 0; i < bytes.length; i++)
            parts[i / part] += bytes[i];

        float max = 0;
        for (int i = 0; i < parts.length; i++)
            max = Math.max(max, parts[i]);
        return max / part;
    }

    public void updateRenderer(byte[] bytes) {
        float average = getMaxAveragePart(bytes, 10);
        // Silence keeps the circle at its minimum radius
        double radius = minRadius;
        if (average != 0) {
            // Example: minRadius 20, maxRadius 100 and average 64 give 20 + (1 - 0.5) * 80 = 60. A
            // larger average gives a smaller radius, and an average of 127 gives almost minRadius.
            radius = minRadius + (1 - average / 128.0) * (maxRadius - minRadius);
        }
        // Clamps the radius to at least minRadius and at most half the current width.
        int val = Math.max((int)minRadius, (int)radius);
        int amp = Math.min(getWidth() / 2, val);

        updateAmp(amp);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtils.log("AudioVisualizerView:onDraw");
        canvas.drawColor(backgroundColor);

        // When drawingAmp is 0, for example before the first update while minRadius is 0, only the
        // background is painted.
        if (drawingAmp > 0) {
            render(canvas);
        }

    }

    private void render(Canvas canvas) {
        int amp = Math.max ((int) drawingAmp,(int) minRadius);
        int contentSize = Math.min(getWidth(), getHeight());


        // Opacity rises with how far the circle extends beyond minRadius, relative to half the
        // content size. For example, minRadius 20, amp 60 and a 200-pixel view give 40 / 100 * 255
        // = 102. The value never drops below 30.
        int alpha = (int) (((float)amp - minRadius) / ((float)contentSize / 2f) * 255);
        if (alpha < 30) alpha = 30;
        cycleColor(alpha);

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, amp, paint);

    }

    /**
     * Cancels the loop and parks both amplitudes at minRadius, so the next updateAmp starts from
     * the smallest circle.
     */
    public void stop() {

        removeCallbacks(animator);
        mStep = 0;

        currentAmp = (int) minRadius;
        drawingAmp = minRadius;

        invalidate();
    }

    private void release() {
        if (animator != null) {
            removeCallbacks(animator);
        }
    }

    private void updateAmp(int amp) {
        // A larger amp becomes the new target. Otherwise the target falls to minRadius, so the
        // circle shrinks all the way down rather than to amp.
        if (amp > currentAmp) currentAmp = amp;
        else if (currentAmp > minRadius) currentAmp = (int) minRadius;

        mStep = ((amp - drawingAmp) / 5f);
        // Shrinking steps are halved. drawingAmp 40 and amp 20 give -4, which becomes -2, while
        // growth from 40 to 60 uses +4.
        if (mStep <= 0) mStep /= 2;

        // Removing the animator before posting it keeps a single instance queued.
        removeCallbacks(animator);

        post(animator);
    }
    private float colorCounter = 0;
    private int cycleColor(int alpha){
        int red =255;
        // Red stays at 255, while green and blue follow sine waves of colorCounter with different
        // phase offsets. The counter grows by 0.01 per drawn frame, so the hue drifts slowly.
        int green = (int) Math.floor(Math.sin(colorCounter + 1) * 128 + 128);
        int blue = (int)Math.floor(Math.sin(colorCounter + 7) * 128 + 128);
        paint.setColor(Color.argb(alpha, red, green, blue));
        colorCounter += .01;
        return Color.argb(alpha, red, green, blue);
    }
}
