/*
 * Reads and writes user toggles in the app's default SharedPreferences, with each key taken from a
 * string resource. Setters commit on the calling thread. Defaults differ by getter: location and
 * save-photo read true when unset, do-not-disturb and contacts upload read false.
 */
package com.nortaria.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;

public class Settings
{
	public static boolean isDoNotDisturbSetting(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_disturb), false);
	}
	
	public static void setLocationSetting(Context context, boolean val)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_location), val);
		// commit writes to storage on the calling thread and returns only when that finishes.
		editor.commit(); // 変更した値を書き込む
	}
	
	public static boolean getLocationSetting(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_location), true);
	}
	
	/**
	 * Every call overwrites "isfirstimecontactcheck" with the current user id before comparing, so
	 * the result depends on the previous call. For user 7 the first call reads -1, stores 7 and
	 * returns false; the next call reads 7 and returns true if the contacts key exists. Switching
	 * users makes the first call after the switch false again.
	 */
	public static boolean isSetContactsUploadSetting(Context context)
	{
		long user_id = Lib.getPref(context, "isfirstimecontactcheck", -1L);
		Lib.setPref(context, "isfirstimecontactcheck", User.getUserIDX().longValue());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		return sharedPrefs.contains(context.getString(R.string.setting_key_contacts))
				&& user_id==User.getUserIDX();
	}
	
	public static void setContactsUploadSetting(Context context, boolean val)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_contacts), val);
		editor.commit(); // 変更した値を書き込む
	}
	
	/**
	 * contains in isSetContactsUploadSetting tells an unset key apart from a stored false, which
	 * this false default hides.
	 */
	public static boolean getContactsUploadSetting(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_contacts), false);
	}
	
	public static void setSavePhotoSetting(Context context, boolean val)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(context.getString(R.string.setting_key_savephoto), val);
		editor.commit(); // 変更した値を書き込む
	}
	
	public static boolean getSavePhotoSetting(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);//各アクティビティで共有
		return sharedPrefs.getBoolean(context.getString(R.string.setting_key_savephoto), true);
	}
}
