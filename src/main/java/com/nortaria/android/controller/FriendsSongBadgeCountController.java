/*
 * A deprecated singleton that reports a friends-song badge count. Each start cancels any running
 * task and launches a new one. That task waits 500 ms and then delivers a count of 0. The count is
 * cached in mCurrentCount and passed to the listener, if one is set.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.os.AsyncTask;

@Deprecated
public class FriendsSongBadgeCountController {
    Context mContext;
    OnFriendSongBadgeChangeListener mListener;

    private static FriendsSongBadgeCountController mInstance;

    /**
     * -1 means no count has been reported yet.
     */
    int mCurrentCount = -1;
    Task mTask;

    private FriendsSongBadgeCountController(Context context) {
        mContext = context;
    }

    public static synchronized FriendsSongBadgeCountController getInstance(Context context) {
        if (mInstance == null) {
            // The application context is stored, so the long-lived singleton does not hold on to
            // an Activity.
            mInstance = new FriendsSongBadgeCountController(context.getApplicationContext());
        }
        return mInstance;
    }

    public void start(OnFriendSongBadgeChangeListener listener) {
        // A null argument keeps the listener already set, so only stop() clears it.
        if (listener != null) {
            mListener = listener;
        }
        if ((mTask != null) && (!mTask.isCancelled())) {
            // cancel(true) interrupts the sleeping thread. The InterruptedException is swallowed,
            // and the isCancelled check then returns null, so only the newest task delivers a
            // count.
            mTask.cancel(true);
            mTask = null;
        }

        mTask = new Task();
        mTask.execute();
    }


    public void stop() {
        mListener = null;
    }


    class Task extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            if (isCancelled()) {
                return null;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            if (isCancelled()) {
                return;
            }

            if (count != null) {
                mCurrentCount = count;
                if (mListener != null) {
                    mListener.onChanged(count);
                }
            }
        }
    }


    public interface OnFriendSongBadgeChangeListener {
        void onChanged(int count);
    }
}
