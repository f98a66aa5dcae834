/*
 * Reads and writes app settings as boolean flags in the default shared preferences, each under a
 * key taken from string resources. Most getters fall back to a boolean resource when the key is
 * unset. The contacts and photo getters use fixed defaults instead. The trending flag goes through
 * PreferenceUtils and is also gated on login state.
 */
package com.nortaria.android.controller.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.utils.PreferenceUtils;

public class SettingController {
	
	/**
	 * Returns the stored flag, or the resource default when the key has never been written, boxed
	 * as a Boolean.
	 */
	public static Boolean isDoNotDisturbSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_disturb), context.getResources().getBoolean(R.bool.setting_default_do_not_disturb));
	}
	
	/**
	 * commit() writes synchronously, so a getter called right afterwards sees the new value.
	 */
	public static void setLocationSetting(Context context,boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_location), val);
		editor.commit();
	}
	
	public static boolean getLocationSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_location), context.getResources().getBoolean(R.bool.setting_default_use_location));
	}
	
	/**
	 * Has a side effect: the stored user id is read and then overwritten with the current one
	 * before the check. For example, if 5 is stored and user 7 is logged in, the call returns
	 * false and stores 7. The next call returns true if the contacts key exists. Calling this
	 * twice in a row can therefore give different answers.
	 */
	public static boolean isSetContactsUploadSetting(Context context) {
		long user_id = PreferenceUtils.get(context, "isfirstimecontactcheck", -1L);
		//save user id for the check variable
		PreferenceUtils.set(context, "isfirstimecontactcheck", User.getUserIDX().longValue());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		//returns false for the first run of the login cycle 
		return prefs.contains(context.getString(R.string.setting_key_contacts))		//was this set?
			   && (user_id == User.getUserIDX().longValue());								//is the saved idx the same as the current one?
	}

	
	public static void setContactsUploadSetting(Context context,boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_contacts), val);
		editor.commit();
	}
	
	/**
	 * Defaults to false when unset, unlike most getters here, which fall back to a resource value.
	 */
	public static boolean getContactsUploadSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_contacts), false);
	}
	
	public static void setSavePhotoSetting(Context context,boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_savephoto), val);
		editor.commit();
	}
	
	/**
	 * The default is hard-coded to true rather than read from a resource.
	 */
	public static boolean getSavePhotoSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_savephoto), true);
	}
	
	/**
	 * Vibrate, tone and friend-online notifications all share the same
	 * setting_default_notification fallback.
	 */
	public static boolean getNotificationVibrateSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_notification_vibrate), context.getResources().getBoolean(R.bool.setting_default_notification));
	}
	
	public static boolean getNotificationToneSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_notification_tone), context.getResources().getBoolean(R.bool.setting_default_notification));
	}
	
	public static void setNotificationEmailSetting(Context context,boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_notification_email), val);
		editor.commit();
	}
	
	public static boolean getNotificationFriendsOnlineSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_notification_friend_online), context.getResources().getBoolean(R.bool.setting_default_notification));
	}
	
	/**
	 * Headphone and Bluetooth autostart share the setting_default_auto_play fallback.
	 */
	public static boolean getHeadphoneAutoStartSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_music_autostart_headphone), context.getResources().getBoolean(R.bool.setting_default_auto_play));
	}
	
	public static boolean getBluetoothAutoStartSetting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.setting_key_music_autostart_bluetooth), context.getResources().getBoolean(R.bool.setting_default_auto_play));
	}
	
	
	/**
	 * Returns false whenever no user is logged in, whatever is stored; when logged in, an unset
	 * key counts as true.
	 */
	public static boolean getIsTrendingIn(Context context){
		return User.isLogin() && PreferenceUtils.get(context, "trending_update_my_status", true);
	}
	
	/**
	 * Uses the same key that getIsTrendingIn reads.
	 */
	public static void setIsTrendingIn(Context context,boolean val) {
		PreferenceUtils.set(context, "trending_update_my_status", val);
	}
}
