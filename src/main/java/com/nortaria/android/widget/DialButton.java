/*
 * A rotary knob view that turns a dragged dial image and maps its position to a progress value
 * from 0 to 100. Each touch point becomes a counterclockwise angle around the view centre. The
 * change between successive touch angles becomes a clockwise rotation, stored in
 * currentRotateAngle and applied to mMatrix, unless the result would fall in the bottom dead zone
 * between 150 and 210 degrees. The progress and rotation conversions work in both directions, so
 * setProgress, drawing and listener callbacks all read the same state. Scaling and centring happen
 * on the first layout, and a progress set before then is held in mProgress and applied by init.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nortaria.android.R;

public class DialButton extends ImageView {

    /**
     * Last touch angle, counterclockwise from the positive x axis (east), in degrees from 0 to
     * 360; each drag step is measured against it.
     */
    private double currentAngle; // remember the last angle dialer had moved.
    private final int mAngleGap = 30;

    private boolean mIsDragging = false;
    RectF mCircleRect;
    /**
     * Clockwise rotation of the dial from its upright rest position, kept in [0, 360); 0 means
     * progress 50.
     */
    private double currentRotateAngle;
    private int mColorBackground = Color.WHITE;
    private int mMeasureUnitColorInActive = 0x88CFD7D3;
    private int mMeasureUnitColorActive = 0xFFFF8800;

    /**
     * Set before init runs in onLayout, so the setProgress call inside init applies the rotation
     * instead of storing it again.
     */
    private boolean mIsLaidOut = false;
    /**
     * Progress requested before layout, applied by init.
     */
    private int mProgress = 0;

    Paint mPaintClear;
    Paint mPaintMeasureUnit;
    Paint mPaintMeasureUnitOn;

    private Matrix mMatrix;
    private Matrix mShadowMatrix;
    /**
     * Also serves as the "already initialised" marker checked in onLayout and setImage.
     */
    private Bitmap mImgScaled;
    private Bitmap mImgOriginal;
    private Bitmap mImgShadow;

    private int mMesaurePadding;
    private int mMeasureUnitRadius;

    OnDialProgressChangeListener mListener;
    Vibrator mVibrate;
    private boolean mIsVibrating = false;

    public DialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        setScaleType(ScaleType.MATRIX);

        mMatrix = new Matrix();
        mShadowMatrix = new Matrix();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mMesaurePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        mMeasureUnitRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

        mPaintClear = new Paint();
        mPaintClear.setColor(mColorBackground);

        mPaintMeasureUnit = new Paint();
        mPaintMeasureUnit.setColor(mMeasureUnitColorInActive);
        mPaintMeasureUnit.setAntiAlias(true);

        mPaintMeasureUnitOn = new Paint();
        mPaintMeasureUnitOn.setColor(mMeasureUnitColorActive);
        mPaintMeasureUnitOn.setAntiAlias(true);

        // The shadow decoded here is replaced by a scaled copy in init.
        mImgOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.dial_dial);
        mImgShadow = BitmapFactory.decodeResource(getResources(), R.drawable.dial_shadow);
    }

    public void setOnProgressChangeListener(OnDialProgressChangeListener listener) {
        mListener = listener;
    }

/**
 * Keeps mMatrix as it is, so the current rotation carries over to the new image. Before the first
 * layout it only stores the bitmap, and init scales it later.
 */
public void setImage(int img_resid) {
        mImgOriginal = BitmapFactory.decodeResource(getResources(), img_resid);
        if (mImgScaled != null) {
            Matrix resize = new Matrix();
            resize.postScale(Math.min(getWidth(), getHeight()) / (float) mImgOriginal.getWidth(), Math.min(
                    getWidth(), getHeight())
                    / (float) mImgOriginal.getHeight());
            mImgScaled = Bitmap.createBitmap(mImgOriginal, 0, 0, mImgOriginal.getWidth(), mImgOriginal.getHeight(), resize, true);
            invalidate();
        }
    }
    /**
     * Runs once, on the first layout. Both axes are scaled to min(width, height), so a non-square
     * image is stretched into a square. Example: a 300x200 view with a 100x100 image scales by 2
     * to 200x200 and is translated by (50, 0). The shadow gets the same translation but is never
     * rotated.
     */
    private void init() {
        mCircleRect = new RectF(0, 0, getWidth(), getHeight());

        Matrix resize = new Matrix();
        // resize original dial image to the mininum of width/height of current view
        resize.postScale(Math.min(getWidth(), getHeight()) / (float) mImgOriginal.getWidth(), Math.min(
                getWidth(), getHeight())
                / (float) mImgOriginal.getHeight());
        mImgScaled = Bitmap.createBitmap(mImgOriginal, 0, 0, mImgOriginal.getWidth(), mImgOriginal.getHeight(), resize, true);
        
        Bitmap img_shadow = BitmapFactory.decodeResource(getResources(), R.drawable.dial_shadow);
        mImgShadow = Bitmap.createBitmap(img_shadow, 0, 0, img_shadow.getWidth(), img_shadow.getHeight(), resize, true);

        // get the correct position of rotated dial 
        float mTranslateX = (this.getWidth() / 2) - (mImgScaled.getWidth() / 2);
        float mTranslateY = (this.getHeight() / 2) - (mImgScaled.getHeight() / 2);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        mShadowMatrix.postTranslate(mTranslateX, mTranslateY);

        setProgress(mProgress);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mIsLaidOut = true;

        if (mImgScaled == null) {
            init();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through while the view is disabled.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag; the flag is released again
                // on ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                mIsDragging = true;
                currentAngle = getAngle(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    double newAngle = getAngle(event.getX(), event.getY());
                    rotateDialer(newAngle, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsDragging = false;
                break;
        }

        // Consuming the event is needed to keep receiving the MOVE events that follow a DOWN.
        return true;
    }

    private double getAngle(double xTouch, double yTouch) {
        // adjust touch point to Quadrant
        double x = xTouch - (this.getWidth() / 2d);
        // Screen y grows downward, so it is flipped so that angles run counterclockwise. A touch
        // straight right of centre gives 0, and one straight above gives 90.
        double y = this.getHeight() - yTouch - (this.getHeight() / 2d);
        // get the quadrant that this touch point is in
        switch (getQuadrant(x, y)) {
            case 1:
                return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 2:
                return 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 3:
                // Here y is negative, so asin is negative and the result lies between 180 and 270.
                return 180 + (-1 * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            case 4:
                return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            default:
                return 0;
        }
    }

    private static int getQuadrant(double x, double y) {
        // Points on an axis use the >= tests, so x == 0 with y < 0 counts as quadrant 4.
        if (x >= 0) {
            if (y >= 0) {
                return 1;
            } else {
                return 4;
            }
        } else {
            if (y >= 0) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * @param newAngle
     * @param forceflag
     *            false means the angle is a touch angle and is applied relative to the last one
     * @return always true
     */
    private boolean rotateDialer(double newAngle, boolean forceflag) {
        float degrees;// get new rotate angle
        double mNewRotateAngle;
        if (forceflag) {
            // Forced mode gives an absolute target, so the matrix is rotated by the difference
            // from the current rotation.
            degrees = (float) (newAngle - currentRotateAngle);
            mNewRotateAngle = newAngle;
        } else {
            degrees = (float) caculateRotateDegree(currentAngle, newAngle);
            // update current touch angle
            currentAngle = newAngle;
            mNewRotateAngle = cacluateNewRotateAngle(currentRotateAngle, degrees);
        }
        // Accepts only a ceiling at or below 150 or a floor at or above 210. For example, 200 is
        // rejected, while 149.5 and 210.2 are accepted.
        if (!(Math.ceil(mNewRotateAngle) > 150) || !(Math.floor(mNewRotateAngle) < 210)) {
            currentRotateAngle = mNewRotateAngle;
            // The rotation is about the view centre, and positive degrees turn clockwise on the
            // canvas.
            mMatrix.postRotate(degrees, getWidth() / 2, getHeight() / 2);
            invalidate();
            if (mListener != null) {
                // Fires on every accepted step, including those caused by setProgress.
                mListener.onDialProgressChanged(this, getProgress());
            }
            // vibrate if new angle is in the suitable area
            if (!forceflag) {
                vibrate();
            }
        }
        return true;
    }

    private boolean isValidRotateArea(double mRotateAngle) {
        return !(mRotateAngle <= (360 - 150) && mRotateAngle >= 150);
    }

    /**
     * apply For Canvas rotate
     * 
     * @param x
     *            angle with InnerRotateDegree
     * @return angle with 360° system
     */
    private int degreeTo360(double x) {
        int currentAngle;
        if ((int) x > 90) {
            currentAngle = 450 - (int) x;
        } else {
            currentAngle = 90 - (int) x;
        }
        return currentAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The indicator dots are drawn first so the dial and shadow appear on top of them.
        drawMeasureIndicator(canvas);
        drawDial(canvas);
    }

    private void drawDial(Canvas canvas) {
        canvas.drawBitmap(mImgShadow, mShadowMatrix, null);
        canvas.drawBitmap(mImgScaled, mMatrix, null);
    }

    private void drawMeasureIndicator(Canvas canvas) {
        // The radius comes from the width only, which puts the dots just inside the left and right
        // edges.
        float r = (getWidth() / 2f) - mMeasureUnitRadius;
        float angle = 0;
        // Angles 0, 20, …, 340, clockwise from east, since canvas y points down. Only 80 and 100
        // fail the test, which leaves 16 dots.
        for (int i = 0; i < 18; i += 1) {
            // skip the measure units at the bottom of the dial
            if (angle >= 120 || (angle >= 0 && angle <= 60)) {
                float x = ((float) Math.cos(angle * Math.PI / 180) * r) + mCircleRect.centerX();
                float y = ((float) Math.sin(angle * Math.PI / 180) * r) + mCircleRect.centerY();
                // rotate angle of this measure unit
                double degree;
                // Converts to the rotation frame, clockwise from straight up. For example, 270
                // (top) gives 0, 0 (right) gives 90, 120 gives 210, and 60 gives 150.
                if (angle < 270)
                    degree = angle + 90;
                else
                    degree = angle - 270;

                boolean on = false;
                // Dots light from 210 clockwise up to the pointer. At a rotation of 250, the dots
                // at 210 and 230 light. At 60, every dot from 210 to 340 lights, plus those at 0,
                // 20, 40 and 60.
                if (currentRotateAngle > 180) {
                    if (Math.floor(degree) < Math.floor(currentRotateAngle) && degree > 180)
                        on = true;
                } else {
                    if (degree > 180 || Math.ceil(degree) <= Math.ceil(currentRotateAngle))
                        on = true;
                }
                if (on && isEnabled()) {
                    canvas.drawCircle(x, y, mMeasureUnitRadius, mPaintMeasureUnitOn);
                } else {
                    canvas.drawCircle(x, y, mMeasureUnitRadius, mPaintMeasureUnit);
                }
            }
            angle += 20;
        }
    }

    public void setProgress(int progress) {
        if (mIsLaidOut) {
            double rotateAngle = convertProgressToRotateAngle(progress);
            // Aligns the touch reference with the pointer direction. For example, rotation 150
            // gives 300.
            currentAngle = convertRotateAngleToAngle(rotateAngle);
            rotateDialer(rotateAngle, true);
        } else {
            mProgress = progress;
        }
    }

    private int getProgress() {
        return convertRotateAngleToProgress(currentRotateAngle);
    }

    /**
     * Divides 300 degrees of travel into 100 steps. An angle of 240 (lower left) gives 0, 90 (top)
     * gives 50, 0 gives 80 and 300 (lower right) gives 100. Angles between 240 and 300 give 0.
     */
    private int convertAngleToProgress(double degree) {
        if (degree >= 0 && degree <= 240) {
            return (int) Math.round(Math.abs((degree - 240) / 300 * 100));
        } else if (degree >= 300) {
            return (int) Math.round((Math.abs(360 - degree) + 240) / 300 * 100);
        } else {
            return 0;
        }
    }

    private int convertRotateAngleToProgress(double rotateAngle) {
        double degree = convertRotateAngleToAngle(rotateAngle);

        return convertAngleToProgress(degree);
    }

    private double convertProgressToRotateAngle(int progress) {
        if (progress >= 50) {
            // Progress 50 to 100 maps linearly to rotations 0 to 150, three degrees per step.
            // Progress 0 to 49 maps to 210 to 357.
            return (progress - 50) * 150 / 50f;
        } else {
            return (210 + progress * 150 / 50f);
        }
    }

    private double convertRotateAngleToAngle(double rotateAngle) {
        // Turns a clockwise-from-up rotation into a counterclockwise-from-east angle in (0, 360].
        // For example, 0 gives 90, 150 gives 300 and 210 gives 240.
        if (rotateAngle < 90) {
            return 90 - rotateAngle;
        } else {
            return 450 - rotateAngle;
        }
    }

    private double convertAngleToRotateAngle(double angle) {
        if (angle > 90) {
            return (450 - angle);
        } else {
            return 90 - angle;
        }
    }

    private double caculateRotateDegree(double currentAngle, double newTouchAngle) {
        double degrees;
        double changedAngle = currentAngle - newTouchAngle;
        // Any jump over 100 degrees is taken to be a crossing of the 0/360 boundary. For example,
        // going from 350 to 10 gives a change of 340, which becomes -20, a small counterclockwise
        // turn.
        if (Math.abs(changedAngle) > 100) {
            if (changedAngle < 0) {
                degrees = changedAngle + 360;
            } else {
                degrees = -(360 - changedAngle);
            }
        } else {
            degrees = changedAngle;
        }

        return degrees;
    }

    private double cacluateNewRotateAngle(double currentRotateAngle, double degreeChange) {
        // A single wrap keeps the result in [0, 360) as long as the change stays within ±360.
        double mNewRotateAngle = currentRotateAngle;
        mNewRotateAngle = mNewRotateAngle + degreeChange;
        if (mNewRotateAngle >= 360) {
            mNewRotateAngle = mNewRotateAngle - 360;
        }
        if (mNewRotateAngle < 0) {
            mNewRotateAngle = 360 + mNewRotateAngle;
        }
        return mNewRotateAngle;
    }

    private void vibrate() {
        // Allows at most one 10 ms pulse every 50 ms while dragging. The Handler posts the reset
        // to the looper of the calling thread.
        if (!mIsVibrating) {
            mIsVibrating = true;
            if (mVibrate.hasVibrator()) {
                mVibrate.vibrate(10);
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mIsVibrating = false;
                }
            }, 50);
        }
    }

    /** interface for dial knob */
    public static interface OnDialProgressChangeListener {
        /**
         * Receives progress values from 0 to 100 after each accepted rotation.
         */
        public void onDialProgressChanged(DialButton dialButton, int progress);
    }
}
