/*
 * Draws a circular progress ring whose value is an angle from 0 to 360 degrees, measured clockwise
 * from the top, and lets the user set that angle by touching or dragging on the ring. setProgress
 * either jumps to an angle or calls start, which posts mUpdaterRunnable. That Runnable moves
 * mCurrentAngle toward mToAngle by mDrawStep every mRedrawInterval ms, redraws, and reports
 * whole-degree values to a weakly held listener, while calculateRedrawInterval spreads the
 * remaining distance over the requested duration. setDrawRect fits a square circleRect into the
 * view, and onDraw paints the inner disc, rim, arc and optional knob from it.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.library.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * CircleProgress is a draggable Circular Progress Bar
 *
 */
public class CircleProgress extends View {

    public interface CircleProgressListener {
        void onProgressChanged(int progress, boolean byTouch);
    }

    private RectF circleRect;
    private Paint paintProgress;
    private Paint paintRim;
    private Paint paintProgessFocused;
    private Paint paintInside;
    private Paint paintBarSmall;
    private Paint paintBarBlur;
    /**
     * Stroke width of the rim and the progress arc. It also scales the knob size and the edge
     * padding.
     */
    private float rimWidth = 50f;
    /**
     * Extra tolerance, in pixels, on both sides of the rim band within which a touch still counts.
     */
    private float touchableRimMargin = 20f;
    private float startAngle = -90f; // -90 = top
    /**
     * Starts at 5 so that the first calculateRedrawInterval call recomputes at once.
     */
    private int redrawCalcSkip = 5;
    private long mRedrawInterval = 50;
    private float mProgress = 0; // In degrees
    private float mToAngle = 0; // In degrees
    private float mCurrentAngle = 0; // In degrees
    /**
     * Degrees moved per tick. start resets it to 0.2, and calculateRedrawInterval may raise it.
     */
    private float mDrawStep = .2f;
    private int circleColor = 0x00FFFFFF;
    private int rimColor = 0x77999999;
    private int progressColor = Color.RED;
    private int updateInterval = 1000;
    private int progressColorFocused = 0x00000000;
    /**
     * Last value sent to the listener, used to drop repeats.
     */
    private int mCurrentProgressValue = 0;
    private float radius;
    private float centerX;
    private float centerY;
    private int smooth = 5;
    private boolean displayBar = false;

    private long mProgressEndTime;
    private boolean isPaused = false;
    private boolean onDragging = false;

    /**
     * Lower bound for mRedrawInterval. onSizeChanged raises it to 500 ms for small views.
     */
    private int mMinRedrawInterval = 50;

    private WeakReference<CircleProgressListener> mListener = null;

    /**
     * Multiplier of rimWidth that gives both the knob halo radius and the padding reserved for it.
     */
    public static final float barBlurRate = 4f;

    private Runnable mUpdaterRunnable = new Runnable() {

        @Override
        public void run() {
            // Close enough to the target angle: snap to it and stop
            if (Math.abs(mCurrentAngle - mToAngle) <= mDrawStep) {
                mCurrentAngle = mToAngle;
                invalidate();
                stop();
                // Dividing by 360 and multiplying by 360 yields the angle itself, so listeners
                // receive whole degrees rounded up, for example 90 for 89.3. The stop() call above
                // also sets isPaused.
                updateProgressListener((int) (Math.ceil(mToAngle / 360.0f * 360)), false);
            } else {
                if (mCurrentAngle > mToAngle) {
                    mCurrentAngle -= mDrawStep;
                } else if (mCurrentAngle < mToAngle) {
                    mCurrentAngle += mDrawStep;
                }
                // Paused ticks still move the angle and notify the listener; only the redraw is
                // skipped.
                if (!isPaused) {
                    invalidate();
                }
                updateProgressListener((int) (Math.ceil(mCurrentAngle / 360.0f * 360)), false);

                // The next tick is scheduled with the current interval before it is recalculated,
                // so a new interval applies from the tick after.
                postDelayed(this, mRedrawInterval);
                calculateRedrawInterval();

            }

        }
    };

    public CircleProgress(Context context) {
        super(context);
        init();
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CircleProgress_progress:
                    progressColor = a.getColor(attr, progressColor);
                    break;
                case R.styleable.CircleProgress_background:
                    circleColor = a.getColor(attr, circleColor);
                    break;
                case R.styleable.CircleProgress_inside:
                    rimColor = a.getColor(attr, rimColor);
                    break;
                case R.styleable.CircleProgress_progress_focus:
                    progressColorFocused = a.getColor(attr, progressColorFocused);
                    break;
                case R.styleable.CircleProgress_progress_width:
                    rimWidth = a.getDimension(attr, rimWidth);
                    break;
                case R.styleable.CircleProgress_upd_width:
                    touchableRimMargin = a.getDimension(attr, touchableRimMargin);
                    break;
                case R.styleable.CircleProgress_smooth:
                    smooth = a.getInteger(attr, smooth);
                    break;
                case R.styleable.CircleProgress_progress_value:
                    mProgress = a.getFloat(attr, mProgress);
                    break;
                case R.styleable.CircleProgress_interval:
                    updateInterval = a.getInteger(attr, updateInterval);
                    break;
                case R.styleable.CircleProgress_circle_bar:
                    displayBar = a.getBoolean(attr, displayBar);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
        // Clamps the XML input: smooth is kept at 1 or more, and the initial progress at 360
        // degrees or less. A positive initial progress is applied at once without animation.
        if (smooth < 1) smooth = 1;
        if (mProgress > 360) mProgress = 360;
        init();
        if (mProgress > 0) setProgress(0, mProgress, 0);
        if (updateInterval < 1) updateInterval = 1;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setDrawRect(w, h);

        // Views narrower or shorter than the pixel size UIUtils gives for 90 tick no more often
        // than every 500 ms. The w > 0 test skips this check on a zero-width layout pass.
        int minSize = UIUtils.getPixelSize(getContext(), 90);
        if ( w > 0 && (w < minSize  || h < minSize) ) {
            mMinRedrawInterval = 500;
        }else{
            mMinRedrawInterval = 50;
        }

    }

    private void setDrawRect(int w, int h) {
        // Centers a square in the view. For 300x200 with no padding, dx is 100, so 50 pixels go to
        // each side. The rect is inset further by half the stroke width so the stroke stays
        // inside, or by rimWidth * 4 when the knob is shown so its halo fits. With rimWidth 10 and
        // no knob, the rect is 190 pixels wide and the radius is 95.
        int min = Math.min(w, h);

        int dx = w - min;
        int dy = h - min;
        int paddingTop =getPaddingTop() + dy/2;
        int paddingBottom =getPaddingBottom()+ dy/2;
        int paddingLeft = getPaddingLeft() + dx/2;
        int paddingRight =getPaddingRight() + dx/2;

        float padding = rimWidth * barBlurRate;
        if (!displayBar) {
            padding = rimWidth / 2;
        }
        circleRect = new RectF(paddingLeft + padding, paddingTop + padding, w - paddingRight - padding, h - paddingBottom - padding);
        centerX = circleRect.centerX();
        centerY = circleRect.centerY();
        radius = circleRect.width() / 2;
    }


    private void init() {
        // Width and height are 0 during construction, so onSizeChanged and onAttachedToWindow
        // rebuild the rect with the real dimensions.
        setDrawRect(getWidth(), getHeight());

        paintProgress = new Paint();
        paintProgress.setColor(progressColor);
        paintProgress.setAlpha(Color.alpha(progressColor));
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeWidth(rimWidth);
        paintProgress.setAntiAlias(true);

        paintRim = new Paint();
        paintRim.setColor(rimColor);
        paintRim.setStyle(Paint.Style.STROKE);
        paintRim.setStrokeWidth(rimWidth);
        paintRim.setAntiAlias(true);

        paintInside = new Paint();
        paintInside.setColor(circleColor);
        paintInside.setStyle(Paint.Style.FILL);
        paintInside.setAntiAlias(true);

        paintProgessFocused = new Paint();
        paintProgessFocused.setColor(progressColorFocused);
        paintProgessFocused.setStyle(Paint.Style.STROKE);
        paintProgessFocused.setStrokeWidth(rimWidth);
        paintProgessFocused.setAntiAlias(true);

        paintBarSmall = new Paint();
        paintBarSmall.setColor(progressColor);
        paintBarSmall.setAntiAlias(true);

        paintBarBlur = new Paint();
        paintBarBlur.setColor(progressColor);
        paintBarBlur.setAlpha(80);
        paintBarBlur.setAntiAlias(true);

        mCurrentAngle = 0;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || getVisibility() == View.GONE) return false;
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN means the view gets no further events from that
                // gesture, so only a press on the rim starts a drag.
                return checkTouchOnRim(event.getX(), event.getY());

            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the focused look, but the angle set during the drag
                // stays.
                onDragging = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                return checkTouchOnRim(event.getX(), event.getY());
        }

        return super.onTouchEvent(event);

    }

    private int getRadiusInside() {
        return getRadius() - (int) rimWidth;
    }


    private int getRadius() {
        // The cast applies to the width before the division, so this is an integer radius rounded
        // down.
        return (int) circleRect.width() / 2;
    }

    private boolean checkTouchOnRim(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;

        // Distance from the center, truncated to whole pixels.
        int rimUserTouch = (int) Math.sqrt((dx * dx + dy * dy));


        // Accepts distances from the inner rim edge minus the margin up to the radius plus the
        // margin. With radius 95, rimWidth 10 and margin 20, that band is 65 to 115 pixels.
        if (rimUserTouch < getRadiusInside() - touchableRimMargin || rimUserTouch > getRadius() + touchableRimMargin) {
            onDragging = false;
        } else {
            onDragging = true;
            // In screen coordinates, atan2 gives 0 at the right and 90 below, and subtracting
            // startAngle (-90) rotates zero to the top. A touch straight above gives -90 + 90 = 0
            // and one to the right gives 90. A touch at the upper left gives -135 + 90 = -45,
            // which becomes 315 below.
            mToAngle = (int) Math.toDegrees(Math.atan2(y - centerY, x - centerX)) - (int) startAngle;
            if (mToAngle < 0) {
                mToAngle = 360 + mToAngle;
            }

            // Dragging sets the target, the drawn angle and the stored progress together, so the
            // arc follows the finger without animation. Listeners receive byTouch true.
            mProgress = mToAngle;
            mCurrentAngle = mToAngle;
            updateProgressListener((int) (mCurrentAngle / 360.0f * 360), true);

            invalidate();

        }

        return onDragging;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setDrawRect(getWidth(), getHeight());

    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }


    public void setProgress(float start, float to, long duration) {
        // Sets the drawn angle directly, so the animation begins at start rather than at the
        // current position.
        mCurrentAngle = start;
        setProgress(to, duration);
    }


    public void setProgress(float progress, long duration) {
        // Clamps the value to 0..360. Duration 0 jumps at once without notifying the listener; any
        // other duration animates and reports each step.
        if (progress < 0) progress = 0;
        if (progress > 360) progress = 360;

        mProgress = progress;
        if (duration == 0) {
            mToAngle = progress;
            mCurrentAngle = progress;
            invalidate();
        } else {
            mToAngle = progress;
            start(duration);
        }
    }

    public void stop() {
        // Also marks the view as paused, so a later resume() alone does not restart ticks; start()
        // is needed for that.
        isPaused = true;
        removeCallbacks(mUpdaterRunnable);
    }

    private void release() {
        if (mUpdaterRunnable != null) removeCallbacks(mUpdaterRunnable);
    }

    public void pause() {
        isPaused = true;
    }

    /**
     * Clears the flag but does not repost the Runnable.
     */
    public void resume() {
        isPaused = false;
    }

    public void start(long duration) {
        isPaused = false;
        float diffAngle = Math.abs(mToAngle - mCurrentAngle);

        // The step is reset before each run, so a step enlarged during an earlier run does not
        // carry over.
        mDrawStep = 0.2f;

        mProgressEndTime = (new Date()).getTime() + duration;
        // The interval is only computed when there is time left and more than one step of
        // distance. Otherwise the previous mRedrawInterval is used.
        if (duration > 0 && diffAngle > mDrawStep) {
            calculateRedrawInterval();
        }

        removeCallbacks(mUpdaterRunnable);
        post(mUpdaterRunnable);
    }

    private void calculateRedrawInterval() {
        // Recomputes only on every fifth call, which limits clock reads during animation.
        redrawCalcSkip++;
        if (redrawCalcSkip >= 5) {
            redrawCalcSkip = 0;
            long now = (new Date()).getTime();

            long milisLeft = mProgressEndTime - now; //remaining time
            if (milisLeft > 0) {
                float diff = Math.abs(mToAngle - mCurrentAngle);
                // Spreads the remaining steps over the remaining time. 90 degrees at 0.2 per step
                // is 450 steps, and 9000 ms left gives 20 ms. Below the 50 ms floor, the interval
                // becomes 50 and the step grows to fit: 9000 / 50 = 180 ticks by whole-number
                // division, so 90 / 180 = 0.5 degrees per tick. Once the end time has passed, the
                // last values stay.
                mRedrawInterval = (long) Math.floor(milisLeft / (diff / mDrawStep));

                if (mRedrawInterval < mMinRedrawInterval) {
                    mRedrawInterval = mMinRedrawInterval;
                    mDrawStep = diff / (milisLeft / mRedrawInterval);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtils.log("CircleProgress:onDraw");
        // Nothing is drawn unless the view is VISIBLE, which also excludes INVISIBLE.
        if ( getVisibility() != VISIBLE ) return;

        // The inner disc radius is the rect radius minus the full stroke width.
        canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRect.width() / 2 - rimWidth, paintInside);

        // The full rim is drawn as a 360-degree arc behind the progress arc.
        canvas.drawArc(circleRect, 360, 360, false, paintRim);
        if (mCurrentAngle > 0) {
            if (!onDragging) {
                // Sweeps clockwise from the top by mCurrentAngle. The focused paint is used while
                // the finger is on the rim.
                canvas.drawArc(circleRect, startAngle, mCurrentAngle + 0.0001f, false, paintProgress);
            } else {
                canvas.drawArc(circleRect, startAngle, mCurrentAngle + 0.0001f, false, paintProgessFocused);
            }
        }

        if (displayBar) {
            // Converts the top-based angle back to screen angles, where 0 is at the right, so
            // mCurrentAngle 90 places the knob at (centerX + radius, centerY). The halo has radius
            // rimWidth * 4 at alpha 80, and the core has radius rimWidth * 1.5.
            float angle = (mCurrentAngle - 90);
            float x = (radius) * (float) Math.cos(angle * Math.PI / 180) + circleRect.centerX();
            float y = (radius) * (float) Math.sin(angle * Math.PI / 180) + circleRect.centerY();

            canvas.drawCircle(x, y, rimWidth * barBlurRate, paintBarBlur);
            canvas.drawCircle(x, y, rimWidth * barBlurRate * .375f, paintBarSmall);
        }
    }

    public float getProgress() {
        // Returns the target angle in degrees, not the animated one.
        return mProgress;
    }
    
    public void setListener(CircleProgressListener listener) {
        // The listener is held weakly. A listener not referenced elsewhere can be collected, after
        // which updates are silently dropped.
        this.mListener = new WeakReference<CircleProgressListener>(listener);
    }

    private void updateProgressListener(int progress, boolean bytouch) {

        // Repeated values are skipped. Because the last value starts at 0, an initial 0 is never
        // reported.
        if (mListener == null || progress == mCurrentProgressValue) return;
        mCurrentProgressValue = progress;
        if (mListener.get() != null) {

            mListener.get().onProgressChanged(progress, bytouch);
        }
    }

}
