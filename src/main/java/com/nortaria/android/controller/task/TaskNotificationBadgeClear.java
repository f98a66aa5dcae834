package com.nortaria.android.controller.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.badge.BadgeController;

/**
 * Execute params are ignored.
 */
public class TaskNotificationBadgeClear extends AsyncTask<String, Integer, Void> {

    Context mContext;

    public TaskNotificationBadgeClear(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // 알림 뱃지 삭제
        Database db = Database.getInstance(mContext);
        // The database is opened around the clear and closed in finally, even if clearing throws.
        db.open();

        try {
            db.setNotificationReadAll();
        } finally {
            db.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The badge listeners update views, so the count is cleared on the UI thread.
        BadgeController.getInstance().clearNotificationBadge();
    }
}
