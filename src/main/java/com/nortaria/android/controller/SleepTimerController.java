/*
 * Sleep timer singleton. start posts a one-shot pause broadcast on a Handler at an uptime
 * deadline. stop removes that post and moves the deadline to now. The remaining time and the
 * running state are both worked out by comparing mFinishTime with SystemClock.uptimeMillis().
 */
package com.nortaria.android.controller;

import android.os.Handler;
import android.os.SystemClock;

public class SleepTimerController {
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have a Looper. timerRunnable runs on that same thread.
     */
    private Handler mHandler = new Handler();
    private long mTotalTime;
    private long mFinishTime;

    private SleepTimerController() {
    }

    public static synchronized SleepTimerController getInstance() {
        return SleepTimerController.LazyHolder.INSTANCE;
    }

    public void start(int minute) {
        // The product is computed in int, then widened to long; for example, 30 minutes gives
        // 1,800,000 ms.
        mTotalTime = (minute * 60 * 1000);
        // uptimeMillis is the clock postAtTime uses, so the stored deadline matches the moment the
        // post fires.
        mFinishTime = SystemClock.uptimeMillis() + mTotalTime;

        // Any earlier post is removed first. stop() removes every pending timerRunnable.
        mHandler.removeCallbacks(timerRunnable);
        mHandler.postAtTime(timerRunnable, mFinishTime);
    }

    public void stop() {
        // After stop, getRemainTime returns 0 and isRunning returns false, while getTotalTime
        // still returns the last duration set.
        mFinishTime = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(timerRunnable);
    }

    public long getRemainTime() {
        long remainTime = mFinishTime - SystemClock.uptimeMillis();
        // Once the deadline has passed, the result is clamped to 0 instead of going negative.
        if (remainTime <= 0) {
            remainTime = 0;
        }
        return remainTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public boolean isRunning() {
        return mFinishTime > SystemClock.uptimeMillis();
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            BroadcastController.sendMusicPause();
        }
    };

    private static class LazyHolder {
        private static final SleepTimerController INSTANCE = new SleepTimerController();
    }
}
