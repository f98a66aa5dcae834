/*
 * Reads and writes user settings as booleans in the default SharedPreferences, using keys taken
 * from string resources, so these values match the ones a settings screen built on the same keys
 * edits. Each getter supplies its own default for an unset key: location, save-photo, vibrate,
 * tone, friends-online and both headphone and Bluetooth auto-start default to true, while
 * do-not-disturb and contacts upload default to false. The contacts-upload check and the trending
 * flag also use PreferenceUtils, with plain string keys.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.utils.PreferenceUtils;

public class SettingController {

	public static boolean isDoNotDisturbSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_disturb), false);
	}

	public static void setLocationSetting(Context context,boolean val){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_location),val);
		// commit() writes the change synchronously before returning.
		editor.commit();
	}

	public static boolean getLocationSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_location), true);
	}

	public static boolean isSetContactsUploadSetting(Context context){
		// Reads the user id recorded by the previous call, defaulting to -1, and then records the
		// current user before comparing.
		long user_id = PreferenceUtils.get(context, "isfirstimecontactcheck", (long)-1);
		PreferenceUtils.set(context, "isfirstimecontactcheck", User.getUserIDX().longValue());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// True only when the contacts key has been set and the same user made the previous call;
		// switching from user 3 to user 7 returns false once, then true on the next call if the
		// key exists.
		return (sharedPrefs.contains(context.getString(R.string.setting_key_contacts)) && (user_id == User.getUserIDX().longValue()));
	}

	public static void setContactsUploadSetting(Context context,boolean val){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_contacts),val);
		editor.commit();
	}

	public static boolean getContactsUploadSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_contacts), false);
	}

	public static void setSavePhotoSetting(Context context,boolean val){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_savephoto),val);
		editor.commit();
	}

	public static boolean getSavePhotoSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_savephoto), true);
	}

	public static boolean getNotificationVibrateSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_notification_vibrate), true);
	}

	public static boolean getNotificationToneSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_notification_tone), true);
	}

	public static void setNotificationEmailSetting(Context context,boolean val) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_notification_email),val);
		editor.commit();
	}

	public static boolean getNotificationFriendsOnlineSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_notification_friend_online), true);
	}

	public static boolean getHeadphoneAutoStartSetting(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_music_autostart_headphone), true);
	}

	public static boolean getBluetoothAutoStartSetting(Context context){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_music_autostart_bluetooth), true);
	}

	public static boolean getIsTrendingIn(Context context) {
		// Reports false while logged out, whatever is stored; when logged in and the flag is
		// unset, it defaults to true.
		return (User.isLogin() && PreferenceUtils.get(context, "trending_update_my_status", true));
	}

	public static void setIsTrendingIn(Context context,boolean val){
		PreferenceUtils.set(context, "trending_update_my_status", val);
	}

}
