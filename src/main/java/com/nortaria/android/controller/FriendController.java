/*
 * Groups friend operations behind a lazily created singleton, though some of them are static
 * helpers. Unfriending and loading a friend's info run as tasks. A sync request is sent as a
 * SYNC_FRIEND background command carrying the friend id under "mem_idx". isFriend queries the
 * local database synchronously.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.task.TaskFriendInfo;
import com.nortaria.android.controller.task.TaskUnfriend;
import com.nortaria.android.utils.CommonUtils;

public class FriendController {
    private static FriendController mInstance;

    public synchronized static FriendController getInstance() {
        if (mInstance == null) {
            mInstance = new FriendController();
        }

        return mInstance;
    }

    public static void removeAndBroadcast(Context context, long friendId) {
        new TaskUnfriend(context, friendId).execute();
    }

    public static void syncFriend(Context context, long friendId) {
        Bundle bundle = new Bundle();
        // "mem_idx" is the same key FriendCurrentSongController uses when it requests a sync for a
        // friend it does not know yet.
        bundle.putLong("mem_idx", friendId);
        CommonUtils.sendBackgroundCommand(context, Constants.BackgroundCommand.SYNC_FRIEND, bundle);
    }

    public boolean isFriend(Context context, long otherId) {
        com.nortaria.android.controller.task.Database db = com.nortaria.android.controller.task.Database.getInstance(context);
        // The query runs on the caller's thread. The finally block closes the database even if
        // checkFriendExists throws.
        db.open();
        boolean result = false;
        try {
            result = db.checkFriendExists(otherId);
        } finally {
            db.close();
        }
        return result;
    }

    public void loadFriend(long memIdx, TaskFriendInfo.OnFriendLoadListener onFriendLoadListener) {
        new TaskFriendInfo(memIdx, onFriendLoadListener).execute();
    }
}
