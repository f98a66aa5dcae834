/*
 * Keeps the signed-in member's session in the "settings" shared preferences and caches the member
 * id in a static field, so repeated checks skip the preference read. getUserIDX lazily loads that
 * cache, and isLogin and checkLogin derive login state from it. setLogin stores a new session and
 * starts background friend and new-item sync, while logout clears the session only after the
 * server sign-out request succeeds. A SHOULDLOGOUT flag, set by setUserShouldLogout and cleared by
 * setLogin, tells other code that the session must end; the remaining accessors store profile
 * strings that default to an empty string.
 */
package com.nortaria.android.controller.member;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.service.Background;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONObject;

public class User {
	public static final String PREF = "settings";
	/**
	 * -1 means the cache is not loaded yet, 0 is what gets cached when no UID is stored, and any
	 * positive value is a signed-in member.
	 */
	static Long mem_idx = -1L;
	
	public static Long getUserIDX() {
		// Only the -1 sentinel triggers a read, so after logout resets it to -1 the next call
		// reloads, finds no UID and caches 0.
		if(mem_idx.equals(-1L)) {
			SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
			mem_idx = appInfo.getLong("UID",0);	
		}
		return mem_idx;
	}
	
	public static void setUserIDx(Long nUid){
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		// Writes synchronously with commit, then updates the cache so the stored and cached ids
		// agree for later reads.
		editor.putLong("UID",nUid);
		editor.commit();
		mem_idx = nUid;
	}
	
	public static void setUserName(String szName) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putString("UNAME", szName);
		editor.commit();
	}
	public static String getUserName() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getString("UNAME", "");
	}
	
	public static void setRegdate(String szRegdate) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putString("UREGDATE", szRegdate);
		editor.commit();
	}
	public static String getRegdate() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getString("UREGDATE", "");
	}
	
	public static void setPhoto(String szPhoto) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putString("UPHOTO", szPhoto);
		editor.commit();
	}
	
	public static String getPhoto() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getString("UPHOTO", "");
	}
	
	
	public static boolean isLogin() {
		// A missing UID reads as 0, so a fresh install or a signed-out user gives false.
		return getUserIDX() > 0;
	}
	
	/**
	 * Returns false and opens the login screen when no one is signed in, so callers can stop the
	 * action they guard; otherwise returns true with no side effects.
	 */
	public static boolean checkLogin(final AppCompatActivity actv) {
		boolean bReturn = true;
		if(!User.isLogin()) {
			bReturn = false;
			NaviUtils.showLogin(actv);
		}
		return bReturn;
	}
	
	public static void setLogin(Long nUID, String szType) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putLong("UID", nUID);
		editor.putBoolean("SHOULDLOGOUT", false);
		editor.putString("UTYPE", szType);
		// apply writes in the background, but mem_idx is set right after, so isLogin in this
		// process sees the new id at once.
		editor.apply();
		mem_idx = nUID;
		
		// Friend sync starts from page 1 and a check for new items follows, both sent as
		// background commands, and only then is the session change broadcast.
		Bundle param = new Bundle();
        param.putInt("page", 1);
        CommonUtils.sendBackgroundCommand(SharyApplication.getContext(), Constants.BackgroundCommand.SYNC_FRIENDS, param);
        CommonUtils.sendBackgroundCommand(SharyApplication.getContext(), Constants.BackgroundCommand.CHECK_NEW, null);
        
        BroadcastController.sendSessionStatusChanged();
	}
	
	/**
	 * ctx must be an AppCompatActivity because its fragment manager hosts the loading dialog; any
	 * other Context fails the cast.
	 */
	public static void logout(final Context ctx) {
		CommonUtils.showLoading(((AppCompatActivity)ctx).getSupportFragmentManager(),
				ctx.getResources().getString(R.string.msg_sigining_out), false);
		// Local state is cleared only in onSuccess; on failure the user stays signed in and sees a
		// network error toast.
		new HttpRequest<JSONObject>(ctx, R.string.url_member_signout, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject root) {
				CommonUtils.hideLoading(((AppCompatActivity)ctx).getSupportFragmentManager());
				

				//Reset all sync pref
                SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
                SharedPreferences.Editor editor = appInfo.edit();
                editor.remove("UID");
                editor.remove("UTYPE");
                editor.remove("DEVICEID");
                editor.remove("SHOULDLOGOUT");
                // These per-member keys end with the current id, so they must be removed before
                // mem_idx is reset to -1 below; for member 57 this removes
                // last_sync_friend_time:57.
                editor.remove("FIRST_TIME_SYNC_" + String.valueOf(User.mem_idx));
                editor.remove("last_sync_friend_time:" + String.valueOf(User.mem_idx));
                editor.remove("last_message_sync_time:" + String.valueOf(User.mem_idx));
                editor.remove("last_notification_sync_time:" + String.valueOf(User.mem_idx));
                editor.apply();
                
				Database.releaseInstance();
				NotificationUtil.cancel(ctx);
                
                User.mem_idx = -1L;
                BadgeController.getInstance().sessionChanged();
                ctx.stopService(new Intent(ctx, Background.class));

                // sdkInitialize runs first because LoginManager needs an initialized Facebook SDK
                // before logOut can be called.
                FacebookSdk.sdkInitialize(ctx);
                LoginManager.getInstance().logOut();

                BroadcastController.sendSessionStatusChanged();
			}
			
			@Override
			public void onFailed() {
				CommonUtils.hideLoading(((AppCompatActivity)ctx).getSupportFragmentManager());
				Toast.makeText(ctx,ctx.getResources().getString(R.string.msg_network_error),Toast.LENGTH_SHORT).show();
			}
		}).get();
	}
	
	/**
	 * Marks the session for forced sign-out without clearing the UID, so isLogin stays true until
	 * logout runs, while music is paused and the Background service is stopped right away.
	 */
	public static void setUserShouldLogout(Context ctx) {
		SharedPreferences appInfo = ctx.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putBoolean("SHOULDLOGOUT", true);
		editor.commit();
		
		BroadcastController.sendMusicPause();
		ctx.stopService(new Intent(ctx, Background.class));
	}
	
	/**
	 * Defaults to false when the flag was never set or logout removed it.
	 */
	public static boolean isUserShouldLogout() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getBoolean("SHOULDLOGOUT", false);
	}
	
	public static String getDeviceID() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getString("DEVICEID", "");
	}
	
	public static void setDeviceID(String szDeviceID) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putString("DEVICEID", szDeviceID);
		editor.commit();
	}
	
	public static void setAccountType(String szType) {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putString("UTYPE", szType);
		editor.commit();
	}
	
	public static String getAccountType() {
		SharedPreferences appInfo = SharyApplication.getContext().getSharedPreferences(PREF, 0);
		return appInfo.getString("UTYPE","");
	}
	
}
