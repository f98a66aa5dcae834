/*
 * Signs the current member out on the server and, only when that request succeeds, clears the
 * local session. It removes the stored login keys and this member's sync timestamps, resets the
 * cached member index, badges and database instance, clears notifications, stops the background
 * service and logs out of Facebook. One shared instance comes from getInstance(). A screen calls
 * bind() before logout() and stop() when it goes away, and the listener held when the response
 * arrives receives the result. On failure no local state is touched.
 */
package com.nortaria.android.controller.member;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.service.Background;

import org.json.JSONObject;

public class SessionController {

    /**
     * Created lazily under the class lock in getInstance() and kept for the process lifetime.
     */
    static SessionController mInstance;

    /**
     * Holds at most one listener, so a later bind() replaces the earlier one.
     */
    OnLogoutListener mListener;

    public static synchronized SessionController getInstance() {
        if (mInstance == null) {
            mInstance = new SessionController();
        }
        return mInstance;
    }

    public void bind(OnLogoutListener listener) {
        mListener = listener;
    }

    /**
     * Only detaches the listener; a request already sent still completes and clears the session,
     * but nobody is told.
     */
    public void stop() {
        mListener = null;
    }

    public void logout() {
        // Read before the request so the per-member keys below can be built from it; for example,
        // index 42 gives "FIRST_TIME_SYNC_42" and "last_message_sync_time:42".
        final long memIdx = User.getUserIDX();
        new HttpRequest<JSONObject>(SharyApplication.getContext(), R.string.url_member_signout
                , JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

                SharedPreferences sp = SharyApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.remove("UID");
                edit.remove("UTYPE");
                edit.remove("DEVICEID");
                edit.remove("SHOULDLOGOUT");

                edit.remove("FIRST_TIME_SYNC_" + memIdx);

                edit.remove("last_sync_friend_time:"+memIdx);
                edit.remove("last_message_sync_time:"+memIdx);
                edit.remove("last_notification_sync_time:"+memIdx);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                edit.apply();
                // Resetting to -1 makes the next getUserIDX() read the removed UID, so the member
                // counts as signed out.
                User.mem_idx = -1L;

                BadgeController.getInstance().sessionChanged();
                Database.releaseInstance();



                NotificationUtil.cancel(SharyApplication.getContext());
                SharyApplication.getContext().stopService(new Intent(SharyApplication.getContext(), Background.class));

                // The Facebook SDK must be initialized before LoginManager is used.
                FacebookSdk.sdkInitialize(SharyApplication.getContext());
                LoginManager.getInstance().logOut();

                // The listener is read at response time, so a stop() before the response
                // suppresses this callback.
                if(mListener != null)
                    mListener.onLogoutSuccess();
            }

            @Override
            public void onFailed() {
                if(mListener != null)
                    mListener.onLogoutFailed();
            }
        }).get();
    }

    /**
     * Only onLogoutSuccess and onLogoutFailed are called by this class.
     */
    public interface OnLogoutListener {
        void onLogoutSuccess();

        void onLogoutFailed();

        void onConnecting();

        void onCancelled();
    }
}
