/*
 * Keeps the logged-in member's data as static helpers over the "settings" SharedPreferences file:
 * id, name, registration date, photo, account type, device ID, email, Facebook token and expiry,
 * and a logout flag. The member id is also cached in a static field, which isLogin reads. setLogin
 * and logout move the app between sessions: they start or stop the Background service, set or
 * clear the stored keys, and open MainActivity or SplashActivity.
 */
package com.nortaria.android.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.facebook.Session;
import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.activity.SplashActivity;
import com.nortaria.android.background.Background;
import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.task.Database;

import org.json.JSONObject;

public class User {

    /**
     * Every key in this class lives in this one preferences file, opened in private mode (0).
     */
    private static final String PREF = "settings";
    /**
     * -1 means "not read yet"; a stored id of 0 or less means logged out.
     */
    private static Long mem_idx = -1L;


    public static Long getUserIDX(Context context){
        // Reads the preferences only while the cache holds -1. A missing UID yields 0, and that 0
        // is then cached too, so later calls skip the read until setUserIDx, setLogin or logout
        // changes the field.
        if(mem_idx.equals(-1L)){
            SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
            mem_idx = (Long) appInfo.getLong("UID", 0);
        }

        return mem_idx;
    }

    /**
     * Writes synchronously with commit and then updates the cache, so isLogin reflects the new id
     * at once.
     */
    public static void setUserIDx(Context context, Long uid){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putLong("UID", uid);
        editor.commit();

        mem_idx = uid;
    }

    public static void setUserName(Context context, String name){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("UNAME", name);
        editor.commit();
    }

    public static String getUserName(Context context){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        return appInfo.getString("UNAME", "");
    }

    public static void setRegdate(Context context, String name){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("UREGDATE", name);
        editor.commit();
    }

    public static String getRegdate(Context context){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        return appInfo.getString("UREGDATE", "");
    }

    public static void setPhoto(Context context, String photo){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("UPHOTO", photo);
        editor.commit();
    }

    public static String getPhoto(Context context){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        return appInfo.getString("UPHOTO", "");
    }

    /**
     * For example, a cached 0 or -1 gives false, and 42 gives true.
     */
    public static boolean isLogin(Context context){
        return getUserIDX(context) > 0;
    }

    /**
     * When logged out it opens SplashActivity and returns false, so callers should stop what
     * needed a login.
     */
    public static boolean checkLogin(Context context){
        if(!User.isLogin(context)){
            Intent in = new Intent(context, SplashActivity.class);
            context.startActivity(in);

            return false;
        }else{
            return true;
        }
    }

    /**
     * Stores the id, type and a cleared logout flag, then starts the Background service and
     * MainActivity.
     */
    public static void setLogin(Context context, Long uid, String utype){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putLong("UID", uid);
        editor.putBoolean("SHOULDLOGOUT", false);
        editor.putString("UTYPE", utype);
        // apply writes in the background, but the cache below is updated at once, so isLogin is
        // already true when MainActivity starts.
        editor.apply();

        mem_idx = uid;

        //. start background service.
        context.startService(new Intent(context, Background.class));

        Intent in = new Intent(context, MainActivity.class);
        context.startActivity(in);
    }

    /**
     * Local state is cleared only after the signout request succeeds; on failure the member stays
     * logged in. The context must be an Activity, because the success path casts it to finish it.
     */
    public static void logout(final Context context){
        Lib.showLoading(context, context.getResources().getString(R.string.msg_sigining_out), false);


        new JsonHttp(context, context.getResources().getString(R.string.url_member_signout), "utf-8"
                , new JsonHttpHandler() {

            @Override
            public void onSuccess(JSONObject root) {
                Lib.hideLoading();

                SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
                Editor editor = appInfo.edit();

                editor.remove("UID");
                editor.remove("UTYPE");
                editor.remove("DEVICEID");
                editor.remove("SHOULDLOGOUT");

                // These per-member keys are built from the current cached id, so they must be
                // removed before mem_idx is reset below.
                editor.remove("FIRST_TIME_SYNC_" + User.mem_idx);
                editor.remove("last_sync_friend_time:" + User.mem_idx);
                editor.remove("last_message_sync_time:" + User.mem_idx);
                editor.remove("last_notification_sync_time:" + User.mem_idx);


                editor.apply();



                // -1 is written to all three badge counters before the app icon badge is
                // refreshed.
                BadgeHelper.notification_badge_cnt = -1;
                BadgeHelper.message_badge_cnt = -1;
                BadgeHelper.friend_song_badge_cnt = -1;
                BadgeHelper.setBadgeCountOnApplicationIcon(context);


                //. release the local database.
                Database.releaseInstance();

                NotificationUtil.cancel(context);

                // Resetting to -1 rather than 0 makes the next getUserIDX reread preferences,
                // where UID is now gone and reads as 0.
                mem_idx = -1l;
                //. pause the music and stop background service.
                Lib.sendBroadCast(context, "com.nortaria.android.music.musicservicecommand.pause");
                context.stopService(new Intent(context, Background.class));



                //. disconnect the facebook.
                Session session = Session.getActiveSession();
                // An open session is closed and its token cleared. With no active session, a new
                // one is made active and closed, which clears any cached token as well.
                if (session != null) {

                    if (!session.isClosed()) {
                        session.closeAndClearTokenInformation();
                    }
                } else {

                    session = new Session(context);
                    Session.setActiveSession(session);

                    session.closeAndClearTokenInformation();

                }


                //start the splash activity again.
                Intent intent = new Intent(context, SplashActivity.class);
                // Returns to SplashActivity, then finishes the calling Activity so it is not left
                // on the back stack.
                context.startActivity(intent);

                ((Activity)context).finish();
            }

            @Override
            public void onFailure(String response) {
                // Only the loading indicator is closed, so nothing local changes when the network
                // call fails.
                Lib.hideLoading();
                Toast.makeText(context, context.getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }

        }).get();

    }

    /**
     * Sets the flag without clearing the id, and stops music and the Background service;
     * isUserShouldLogout lets later code act on the flag.
     */
    public static void setUserShouldLogout(Context context){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putBoolean("SHOULDLOGOUT", true);
        editor.commit();

        Lib.sendBroadCast(context, "com.nortaria.android.music.musicservicecommand.pause");
        context.stopService(new Intent(context, Background.class));

    }

    public static boolean isUserShouldLogout(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getBoolean("SHOULDLOGOUT", false);
    }


    public static String getDeviceID(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getString("DEVICEID", "");
    }

    public static void setDeviceID(Context context, String id){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("DEVICEID", id);
        editor.commit();
    }

    public static void setAccountType(Context context, String type){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("UTYPE", type);
        editor.commit();
    }

    public static String getAccountType(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getString("UTYPE", "");
    }

    public static void setEmail(Context context, String email){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("EMAIL", email);
        editor.commit();
    }

    public static String getEmail(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getString("EMAIL", "");
    }

    public static void setFBAccessToken(Context context, String val){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putString("FB_ACCESS_TOKEN", val);
        editor.commit();
    }

    /**
     * Unlike the other string getters, a missing token returns null rather than "".
     */
    public static String getFBAccessToken(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getString("FB_ACCESS_TOKEN", null);
    }


    public static void setFBExpire(Context context, long val){
        SharedPreferences appInfo = context.getSharedPreferences(PREF, 0);
        Editor editor = appInfo.edit();

        editor.putLong("FB_EXPIRE", val);
        editor.commit();
    }

    /**
     * A missing expiry reads as 0.
     */
    public static long getFBExpire(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF, 0).getLong("FB_EXPIRE", 0);
    }

}
