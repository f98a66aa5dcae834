/*
 * Keeps one shared controller, built with a context and a listener, that schedules a backup task
 * on a Handler. The constructor calls checkBackup(), and because isNeedBackup() returns true,
 * construction always ends in backup(). backup() cancels any pending run before posting the task
 * again, so calls close together collapse into a single delayed run.
 */
package com.nortaria.android.controller.playlistbackup;

import android.content.Context;
import android.os.Handler;

import java.util.Date;

public class PlaylistBackupController {

    private static PlaylistBackupController mInstance;

    private Context mContext;

    /**
     * postDelayed() reads this value as milliseconds, so the actual wait is 10 ms.
     */
    private final static int DELAY_SECONDS = 10;

    /**
     * A Handler built with no looper binds to the creating thread's looper, so the first
     * getInstance() call must run on a looper thread such as the main thread.
     */
    private Handler mHandler = new Handler();
    private Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private OnPlaylistBackupListener mListener;

    private PlaylistBackupController(Context context, OnPlaylistBackupListener listener) {
        mContext = context;
        mListener = listener;

        checkBackup();
    }

    /**
     * Not synchronized. Only the first caller's context and listener are stored, and later
     * arguments are ignored.
     */
    public static PlaylistBackupController getInstance(Context context, OnPlaylistBackupListener listener) {
        if (mInstance == null) {
            mInstance = new PlaylistBackupController(context, listener);
        }

        return mInstance;
    }

    public void checkBackup() {
        if(isNeedBackup()) {
            backup();
        }
    }

    public void backup() {
        setIsNeedBackup(true);
        // Removing the pending callback first keeps at most one backup run queued.
        mHandler.removeCallbacks(backupRunnable);
        mHandler.postDelayed(backupRunnable, DELAY_SECONDS);
    }

    private void setIsNeedBackup(boolean isNeed) {


    }

    private boolean isNeedBackup() {
        return true;
    }

    public static void setLastSyncTime() {


    }

    public static Date getLastSyncTime() {
        return null;
    }

    private void createData() {

    }

    public interface OnPlaylistBackupListener  {

        public void onSuccess();
        public void onFailure();

    }
}
