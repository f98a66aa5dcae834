/*
 * Turns a SoundFile's frame gains into a zoomable, scrollable strip with a draggable selection.
 * Every position, including the selection and the scroll offset, is an int pixel at the current
 * mPixelsPerFrame, so setPixelsPerFrame must rescale all of them whenever the zoom changes. Touch
 * input either moves a marker or scrolls, while a pinch hands control to ScaleGestureDetector and
 * zoomBy. The pixel, second and frame conversions all go through samples per frame and the sample
 * rate. onDraw reads the same state to paint the grid, then the per-pixel gain lines, then the
 * markers.
 */
package com.nortaria.android.widget.ringtone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.fragment.ringtone.soundfile.SoundFile;

import java.util.Locale;

/**
 * Draws the frame gains of a SoundFile with a start and an end marker. Positions are in pixels of
 * the whole waveform at the current zoom; mOffset is the position shown at the left edge.
 * Dragging near a marker moves it, dragging elsewhere scrolls, and a pinch zooms between the
 * whole file fitting the width and two pixels per frame (or the fit, for a short file). The
 * selection follows a zoom, so start and end keep their time.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        /**
         * Called when a drag or a zoom moves the selection, with the new positions in pixels.
         */
        void onWaveformSelectionChanged(int startPos, int endPos);
    }

    /**
     * Upper zoom bound; zoomBy uses the larger of this and the fit zoom, so a file shorter than
     * the view width stays at the fit zoom.
     */
    private static final double MAX_PIXELS_PER_FRAME = 2.0;
    /**
     * Which marker, or the scroll, the current finger drives; set on ACTION_DOWN, cleared on up,
     * cancel or a second pointer.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_SCROLL = 3;
    /** Candidate spacings of the time grid in seconds. */
    private static final int[] GRID_STEPS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600};

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mGridPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();
    private final Paint mTimecodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp to pixels for the stroke, text size, touch slop and the top and bottom margins
     * of the waveform.
     */
    private final float mDensity;
    private final ScaleGestureDetector mScaleDetector;

    private WaveformListener mListener;
    private int[] mGains;
    private int mMaxGain;
    private int mNumFrames;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private double mPixelsPerFrame;
    /** Until the user zooms, the waveform follows the view width. */
    private boolean mIsZoomedByUser;

    /**
     * Kept in [0, max(0, maxPos() - width)] by clampOffset.
     */
    private int mOffset;
    /**
     * Drags and setSelection keep 0 <= mSelectionStart <= mSelectionEnd <= maxPos().
     */
    private int mSelectionStart;
    private int mSelectionEnd;

    private int mDragTarget = DRAG_NONE;
    /**
     * x of the last touch event, so each move scrolls only by its own delta.
     */
    private float mLastTouchX;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a view with no background skips onDraw.
        setWillNotDraw(false);
        mDensity = context.getResources().getDisplayMetrics().density;

        mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_selected));
        mUnselectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_unselected));
        mGridPaint.setColor(ContextCompat.getColor(context, R.color.waveform_grid));
        mMarkerPaint.setColor(ContextCompat.getColor(context, R.color.waveform_marker));
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mTimecodePaint.setColor(ContextCompat.getColor(context, R.color.waveform_grid));
        mTimecodePaint.setTextSize(10 * mDensity);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX());
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        mGains = soundFile.getFrameGains();
        mNumFrames = soundFile.getNumFrames();
        mSampleRate = soundFile.getSampleRate();
        mSamplesPerFrame = soundFile.getSamplesPerFrame();
        // Starting at 1 keeps onDraw from dividing by zero for an all-silent file.
        mMaxGain = 1;
        for (int gain : mGains) {
            mMaxGain = Math.max(mMaxGain, gain);
        }
        // Before the first layout, getWidth() is 0 and the fit uses the display width;
        // onSizeChanged refits once the real width is known, because mIsZoomedByUser is reset.
        mPixelsPerFrame = fitPixelsPerFrame();
        mIsZoomedByUser = false;
        mOffset = 0;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        invalidate();
    }

    public boolean isInitialized() {
        return mGains != null;
    }

    /**
     * Width of the whole waveform in pixels at the current zoom.
     */
    public int maxPos() {
        // Truncated: 5400 frames at 0.2 pixels per frame give 1080.
        return (int) (mNumFrames * mPixelsPerFrame);
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    /**
     * Sets the selection in pixels; start and end are kept inside the waveform and in order.
     */
    public void setSelection(int startPos, int endPos) {
        // clamp returns min when min exceeds max, so the end can never fall before the start; no
        // listener is told, unlike drags and zooms.
        mSelectionStart = clamp(startPos, 0, maxPos());
        mSelectionEnd = clamp(endPos, mSelectionStart, maxPos());
        invalidate();
    }

    public double pixelsToSeconds(int pixels) {
        if (!isInitialized() || mPixelsPerFrame <= 0) {
            return 0;
        }
        // Pixels over pixels per frame give frames, times samples per frame gives samples, over
        // the sample rate gives seconds: 100 px at 0.5 px per frame, 1024 samples per frame and
        // 44100 Hz is 200 frames, or about 4.64 s.
        return pixels / mPixelsPerFrame * mSamplesPerFrame / mSampleRate;
    }

    public int secondsToPixels(double seconds) {
        if (!isInitialized()) {
            return 0;
        }
        // The same chain reversed; adding 0.5 before the int cast rounds a positive value to the
        // nearest pixel.
        return (int) (seconds * mSampleRate / mSamplesPerFrame * mPixelsPerFrame + 0.5);
    }

    public int secondsToFrames(double seconds) {
        if (!isInitialized()) {
            return 0;
        }
        return (int) (seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the user zooms, the whole file fits the width, which may change with each layout.
        if (isInitialized() && w > 0 && (!mIsZoomedByUser || mPixelsPerFrame < fitPixelsPerFrame())) {
            setPixelsPerFrame(fitPixelsPerFrame(), 0);
        } else {
            mOffset = clampOffset(mOffset);
        }
    }

    private double fitPixelsPerFrame() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // For example, 1080 px over 5400 frames gives 0.2; the max(1, ...) guards a file with no
        // frames.
        return (double) width / Math.max(1, mNumFrames);
    }

    private void zoomBy(float factor, float focusX) {
        if (isInitialized()) {
            double fit = fitPixelsPerFrame();
            // The factor is clamped to [fit, max(fit, 2.0)]: at fit 0.2 and zoom 0.5, a factor of
            // 1.5 gives 0.75 and a factor of 10 gives 2.0. At a fit of 3, both bounds are 3 and
            // pinching changes nothing.
            double target = Math.max(fit, Math.min(Math.max(fit, MAX_PIXELS_PER_FRAME), mPixelsPerFrame * factor));
            mIsZoomedByUser = true;
            setPixelsPerFrame(target, focusX);
        }
    }

    /**
     * Changes the zoom and rescales every position, keeping the time under focusX in place.
     */
    private void setPixelsPerFrame(double pixelsPerFrame, float focusX) {
        // The zoom is stored before clampOffset, because the largest offset is derived from
        // maxPos() at the new zoom.
        double ratio = pixelsPerFrame / mPixelsPerFrame;
        mPixelsPerFrame = pixelsPerFrame;
        mSelectionStart = (int) (mSelectionStart * ratio + 0.5);
        mSelectionEnd = (int) (mSelectionEnd * ratio + 0.5);
        // The position under focusX scales with everything else: offset 100, focusX 200 and ratio
        // 2 give (300 * 2) - 200 = 400, so the time at pixel 300 is now at 600 and still shows at
        // x 200.
        mOffset = clampOffset((int) ((mOffset + focusX) * ratio - focusX));
        setSelection(mSelectionStart, mSelectionEnd);
        if (mListener != null) {
            mListener.onWaveformSelectionChanged(mSelectionStart, mSelectionEnd);
        }
    }

    private int clampOffset(int offset) {
        return clamp(offset, 0, Math.max(0, maxPos() - getWidth()));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isInitialized() || !isEnabled()) {
            return false;
        }
        // The detector sees every event first; while a pinch runs, or more than one finger is
        // down, the drag ends. A remaining finger then does nothing until the next ACTION_DOWN.
        mScaleDetector.onTouchEvent(event);
        if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
            mDragTarget = DRAG_NONE;
            return true;
        }

        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Touch x plus the offset gives a position along the whole waveform, the same
                // space as the markers.
                int pos = (int) x + mOffset;
                int toStart = Math.abs(pos - mSelectionStart);
                int toEnd = Math.abs(pos - mSelectionEnd);
                // A down within 24 dp of a marker grabs it; farther away, it scrolls.
                float slop = 24 * mDensity;
                if (Math.min(toStart, toEnd) <= slop) {
                    // When both markers are close, the end marker wins to the right of it.
                    mDragTarget = (toEnd < toStart || (toEnd == toStart && pos >= mSelectionEnd)) ? DRAG_END : DRAG_START;
                } else {
                    mDragTarget = DRAG_SCROLL;
                }
                mLastTouchX = x;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once it starts here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int pos = (int) x + mOffset;
                if (mDragTarget == DRAG_START) {
                    // Each marker is clamped against the other, so a drag can never cross them
                    // over.
                    mSelectionStart = clamp(pos, 0, mSelectionEnd);
                    notifySelectionChanged();
                } else if (mDragTarget == DRAG_END) {
                    mSelectionEnd = clamp(pos, mSelectionStart, maxPos());
                    notifySelectionChanged();
                } else if (mDragTarget == DRAG_SCROLL) {
                    // Moving the finger right lowers the offset, so the waveform follows the
                    // finger; scrolling tells the listener nothing.
                    mOffset = clampOffset(mOffset - (int) (x - mLastTouchX));
                }
                mLastTouchX = x;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragTarget = DRAG_NONE;
                return true;
            default:
                return true;
        }
    }

    private void notifySelectionChanged() {
        if (mListener != null) {
            mListener.onWaveformSelectionChanged(mSelectionStart, mSelectionEnd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInitialized()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int center = height / 2;
        // Leaves 12 dp above and below the tallest line; max(1, ...) keeps the scale positive on a
        // very short view.
        int maxHalf = Math.max(1, center - (int) (12 * mDensity));
        int maxPos = maxPos();

        drawGrid(canvas, width, height);

        for (int x = 0; x < width; x++) {
            int pos = mOffset + x;
            if (pos >= maxPos) {
                break;
            }
            // A pixel covers one or more frames when zoomed out; the loudest one is drawn.
            int firstFrame = (int) (pos / mPixelsPerFrame);
            // At 0.25 px per frame, pixel 10 covers frames 40 to 43. At 2 px per frame, pixel 10
            // gives 5 and max(6, 5), so exactly frame 5.
            int lastFrame = Math.max(firstFrame + 1, (int) ((pos + 1) / mPixelsPerFrame));
            int gain = 0;
            for (int frame = firstFrame; frame < lastFrame && frame < mNumFrames; frame++) {
                gain = Math.max(gain, mGains[frame]);
            }
            // The long product keeps a large gain times the height from overflowing int before the
            // division.
            int half = (int) ((long) gain * maxHalf / mMaxGain);
            // The selection is half-open: the pixel at mSelectionEnd is drawn as unselected.
            Paint paint = (pos >= mSelectionStart && pos < mSelectionEnd) ? mSelectedPaint : mUnselectedPaint;
            // The extra pixel draws a one-pixel line even for silence.
            canvas.drawLine(x, center - half, x, center + half + 1, paint);
        }

        // Markers are drawn last, so they lie over the waveform; they are converted to view x by
        // subtracting the offset.
        drawMarker(canvas, mSelectionStart - mOffset, height);
        drawMarker(canvas, mSelectionEnd - mOffset, height);
    }

    private void drawGrid(Canvas canvas, int width, int height) {
        // Converting 1000 s limits the error of secondsToPixels' integer result. At 0.2 px per
        // frame, 1024 samples per frame and 44100 Hz, this is 8.613 px/s.
        double pixelsPerSecond = secondsToPixels(1000) / 1000.0;
        if (pixelsPerSecond <= 0) {
            return;
        }
        int step = GRID_STEPS[GRID_STEPS.length - 1];
        for (int candidate : GRID_STEPS) {
            // The first step at least 60 dp wide wins: at 8.613 px/s and density 2 (120 px), 10 s
            // gives 86 px and 15 s gives 129 px, so lines fall every 15 s. If none is wide enough,
            // 600 s is used.
            if (candidate * pixelsPerSecond >= 60 * mDensity) {
                step = candidate;
                break;
            }
        }
        // Rounds the left edge's time up to a multiple of the step, so the first line is the first
        // one at or after the left edge.
        int firstSecond = (int) Math.ceil(pixelsToSeconds(mOffset) / step) * step;
        for (int second = firstSecond; ; second += step) {
            float x = (float) (second * pixelsPerSecond) - mOffset;
            if (x > width) {
                break;
            }
            canvas.drawLine(x, 0, x, height, mGridPaint);
            // Labels read minutes:seconds, so 75 s shows 1:15; Locale.US keeps the digits ASCII;
            // the baseline at text size puts each label against the top edge.
            canvas.drawText(String.format(Locale.US, "%d:%02d", second / 60, second % 60), x + 2 * mDensity, mTimecodePaint.getTextSize(), mTimecodePaint);
        }
    }

    private void drawMarker(Canvas canvas, float x, int height) {
        canvas.drawLine(x, 0, x, height, mMarkerPaint);
        canvas.drawCircle(x, height - 6 * mDensity, 6 * mDensity, mMarkerPaint);
    }
}
