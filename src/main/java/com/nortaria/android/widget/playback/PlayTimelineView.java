/*
 * A seek bar with position and duration labels that moves forward by wall-clock time rather than
 * by polling the player. setAutoProgress records when the track should end and starts a runnable.
 * Every 100 ms until that moment, the runnable sets progress to the maximum minus the time
 * remaining. The caller's seek listener is forwarded from an internal one. Both stop and detaching
 * from the window remove the runnable.
 */
package com.nortaria.android.widget.playback;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;

public class PlayTimelineView extends RelativeLayout {

    private AppCompatSeekBar mSeekBar;
    private AppCompatTextView mPositionView;
    private AppCompatTextView mDurationView;
    private SeekBar.OnSeekBarChangeListener mProgressListener;

    /**
     * The wall-clock time in milliseconds at which progress should reach the maximum. It is set
     * only by setAutoProgress.
     */
    private long mEndTime;

    public PlayTimelineView(Context context) {
        super(context);
        init(context);
    }

    public PlayTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.timeline_view, this);

        mSeekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        mPositionView = (AppCompatTextView) findViewById(R.id.txtPosition);
        mDurationView = (AppCompatTextView) findViewById(R.id.txtDuration);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * This only stores the listener. It is called once setAutoProgress has installed the
     * forwarding listener on the seek bar.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mProgressListener = listener;
    }

    /**
     * Values are in milliseconds, and the duration label shows max/1000 seconds. This call does
     * not start or stop the updater.
     */
    public void setMax(long max) {
        mSeekBar.setMax((int) Math.ceil(max));
        mDurationView.setText(MusicUtils.makeTimeString(getContext(), mSeekBar.getMax() / 1000));
    }

    public void setAutoProgress(long initPosition, long max) {
        mSeekBar.setMax((int) Math.ceil(max));
        mSeekBar.setProgress((int) Math.ceil(initPosition));
        // For example, with max 180000 and initPosition 30000 at time T, the end time becomes
        // T+150000.
        mEndTime = System.currentTimeMillis() + (max - initPosition);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mProgressListener != null) {
                    mProgressListener.onProgressChanged(seekBar, progress, fromUser);
                }
                // Updates the position label on every progress change, including user drags.
                mPositionView.setText(MusicUtils.makeTimeString(getContext(), progress / 1000));
            }
        });
        // Removing the runnable before posting keeps repeated calls from running two update loops
        // at once.
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }

    private int getCurrentProgress() {
        // With max 180000 and 150000 ms left, the position is 30000, and 100 ms later it is 30100.
        // A result below zero is clamped to 0. Past the end time the value exceeds the maximum,
        // and the seek bar caps it.
        int position = mSeekBar.getMax() - (int) Math.ceil(mEndTime - System.currentTimeMillis());
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    public void stop() {
        removeCallbacks(progressUpdater);
    }

    private void release() {
        if (progressUpdater != null) {
            removeCallbacks(progressUpdater);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setProgress(getCurrentProgress());
            mPositionView.setText(MusicUtils.makeTimeString(getContext(), getCurrentProgress() / 1000));
            mDurationView.setText(MusicUtils.makeTimeString(getContext(), mSeekBar.getMax() / 1000));

            // Reschedules only until the end time. The last run after that point leaves the bar at
            // its maximum and posts nothing more.
            if (System.currentTimeMillis() <= mEndTime) {
                postDelayed(this, 100);
            }
        }
    };
}
