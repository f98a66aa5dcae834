/*
 * Keeps counts of unread notifications, messages and friend songs, computed from the local
 * Database and cached in static fields and in preferences keyed by the logged-in user id. A value
 * of -1 in a static field means nothing is loaded yet, so each getter falls back to the stored
 * preference, which defaults to 0. Message and notification updates broadcast a change and then
 * push the sum of those two counts to the launcher icon with a badge-count broadcast. The
 * friend-song count takes no part in that total.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.utils.PreferenceUtils;

import java.util.List;

public class BadgeController{
	/**
	 * -1 marks these counts as not yet loaded in this process.
	 */
	public static int notification_badge_cnt = -1;
	public static int message_badge_cnt = -1;
	public static int friend_song_badge_cnt = -1;
	public static String laucherClassName = "";

	/**
	 * set the message badge count
	 * @param context
	 * @param cnt
	 */
	private static void setMessageBadgeCount(Context context,int cnt){
		message_badge_cnt = cnt;
		// The key includes the user id, so a second account on the device keeps its own stored
		// count.
		PreferenceUtils.set(context, "badge_message:" + User.getUserIDX(), cnt);
		// Message updates broadcast even when the count has not changed, unlike notification
		// updates.
		BroadcastController.sendMessageBadgeUpdated();
		setBadgeCountOnApplicationIcon(context);
	}

	/**
	 * calculate message badge count
	 * @param context
	 */
	public static void calcMessageBadgeCount(Context context){
		Database db = Database.getInstance(context);
		int cnt = db.getMessageBadgeCount();
		setMessageBadgeCount(context,cnt);
	}

	/**
	 * Get message new badge count
	 * @param context
	 * @return
	 */
	public static int getMessageBadgeCount(Context context) {
		// Loads the stored value once, then serves the cached field; with nothing stored, it
		// caches and returns 0.
		return (message_badge_cnt >= 0) ? message_badge_cnt:
				(message_badge_cnt = PreferenceUtils.get(context, "badge_message:" + User.getUserIDX(), 0));
	}

	private static void setFriendSongBadgeCount(Context context,int cnt){
		friend_song_badge_cnt = cnt;
		PreferenceUtils.set(context, "badge_friend_song:" + User.getUserIDX(), cnt);
	}

	public static int calcFriendSongBadgeCount(Context context) {
		Database db = Database.getInstance(context);
		int cnt = db.getFriendSongBadgeCount();
		setFriendSongBadgeCount(context,cnt);
		return cnt;
	}

	public static int getFriendSongBadgeCount(Context context) {
		return (friend_song_badge_cnt >= 0) ? friend_song_badge_cnt:
					(friend_song_badge_cnt = PreferenceUtils.get(context, "badge_friend_song:" + User.getUserIDX(), 0));
	}

	/**
	 * The new notification number for saving
	 * @param context
	 * @param cnt
	 */
	private static void setNotificationBadgeCount(Context context,int cnt){
		// Skips the preference write and both broadcasts when the count is unchanged.
		if (notification_badge_cnt!= cnt){
			notification_badge_cnt = cnt;
			PreferenceUtils.set(context, "badge_notification:" + User.getUserIDX(), cnt);
			BroadcastController.sendNotificationBadgeUpdated();
			setBadgeCountOnApplicationIcon(context);
		}
	}

	public static void calcNotificationBadgeCount(Context context) {
		Database db = Database.getInstance(context);
		int cnt = db.getNotificationBadgeCount();
		setNotificationBadgeCount(context, cnt);
	}

	public static int getNotificationBadgeCount(Context context) {
		return (notification_badge_cnt >= 0) ? notification_badge_cnt:
				(notification_badge_cnt = PreferenceUtils.get(context, "badge_notification:" + User.getUserIDX(), 0));
	}

	public static void clearNotificationBadge(Context context){
		Database db = Database.getInstance(context);
		// The database is opened around the bulk read update and closed even if that update
		// throws.
		db.open();
		try{
			db.setNotificationReadAll();
		}finally{
			db.close();
		}
		// Resets the badge after every notification is marked read.
		setNotificationBadgeCount(context, 0);
	}

	public static void setBadgeCountOnApplicationIcon(Context context){
		int badge_cnt = 0;
		// Only positive counts are added, so an unloaded -1 adds nothing; notifications 2 and
		// messages -1 give 3? No: they give 2.
		if (notification_badge_cnt > 0){
			badge_cnt = badge_cnt + notification_badge_cnt;
		}
		if (message_badge_cnt >0){
			badge_cnt = badge_cnt + message_badge_cnt;
		}
		String app_name = getLauncherClassName(context);
		// Without a launcher activity for this package, no badge broadcast is sent.
		if (app_name != null){
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", app_name);
			intent.putExtra("badge_count", badge_cnt);
			context.sendBroadcast(intent);
		}
	}


	public static String getLauncherClassName(Context context) {
		// The class name is cached after the first match; when no match is found, nothing is
		// cached, so the next call queries PackageManager again.
		if (laucherClassName.equals("")){
		    PackageManager pm = context.getPackageManager();
	
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	
		    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		    for (ResolveInfo resolveInfo : resolveInfos) {
		        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
		        // Scans every launcher activity on the device and takes the first one whose
		        // package matches this app, ignoring case.
		        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
		            String className = resolveInfo.activityInfo.name;
		            laucherClassName = className;
		            return className;
		        }
		    }
		    return null;
		}else{
			return laucherClassName;
		}
	}

}
