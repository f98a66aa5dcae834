/*
 * Keeps three per-user badge counts (notifications, messages and friend songs), cached in static
 * fields, saved to preferences under keys that end with the user index, and announced by app
 * broadcasts. The calc methods read a fresh count from ChatStore or Database and hand it to a
 * private setter. That setter caches, saves and broadcasts the count, and for messages and
 * notifications also pushes their sum to the launcher icon. The get methods return the cached
 * value and load it from preferences only while it is still -1. clearNotificationBadge marks every
 * notification as read and sets that count to zero.
 */
package com.nortaria.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.PreferenceUtils;

import java.util.List;

public class BadgeHelper {
	/**
	 * -1 means not yet loaded; the getters treat any negative value as unloaded.
	 */
	public static int notification_badge_cnt = -1;
	public static int message_badge_cnt = -1;
	public static int friend_song_badge_cnt = -1;

	// 메시지 뱃지 카운트

	private static void setMessageBadgeCount(Context context, int cnt) {
		message_badge_cnt = cnt;
		// The user index in the key keeps a separate saved count for each account.
		PreferenceUtils.set(context, "badge_message:" + User.getUserIDX(), cnt);
		BroadcastController.sendBroadCast("com.nortaria.android.badge.message.updated");
		setBadgeCountOnApplicationIcon(context);
	}

	public static void calcMessageBadgeCount(Context context) {
		int cnt = ChatStore.getInstance().getMessageBadgeCount();
		setMessageBadgeCount(context, cnt);
	}

	public static int getMessageBadgeCount(Context context) {
		// On the first call the cache is -1, so the saved value (default 0) is read and cached;
		// later calls skip preferences.
		return (message_badge_cnt >= 0) ? message_badge_cnt : (message_badge_cnt = PreferenceUtils.get(context,
				"badge_message:" + User.getUserIDX(), 0));
	}

	// 친구 노래 뱃지 카운트

	private static void setFriendSongBadgeCount(Context context, int cnt) {
		friend_song_badge_cnt = cnt;

		PreferenceUtils.set(context, "badge_friend_song:" + User.getUserIDX(), cnt);
		// The friend-song count is broadcast but never added to the launcher icon total.
		BroadcastController.sendBroadCast("com.nortaria.android.badge.friendsong.updated");
	}

	public static void calcFriendSongBadgeCount(Context context) {
		int cnt = Database.getInstance(context).getFriendSongBadgeCount();
		setFriendSongBadgeCount(context, cnt);
	}

	public static int getFriendSongBadgeCount(Context context) {
		return (friend_song_badge_cnt >= 0) ? friend_song_badge_cnt : (friend_song_badge_cnt = PreferenceUtils.get(
				context, "badge_friend_song:" + User.getUserIDX(), 0));
	}

	// 알림 뱃지 카운트

	private static void setNotificationBadgeCount(Context context, int cnt) {
		// Unlike the other two setters, an unchanged count skips saving, broadcasting and the icon
		// update.
		if (notification_badge_cnt != cnt) {
			LogUtils.log("new notification badge:" + cnt);

			notification_badge_cnt = cnt;
			PreferenceUtils.set(context, "badge_notification:" + User.getUserIDX(), cnt);
			BroadcastController.sendBroadCast("com.nortaria.android.badge.notification.updated");
			setBadgeCountOnApplicationIcon(context);
		}
	}

	public static void calcNotificationBadgeCount(Context context) {
		int cnt = Database.getInstance(context).getNotificationBadgeCount();
		setNotificationBadgeCount(context, cnt);
	}

	public static int getNotificationBadgeCount(Context context) {
		return (notification_badge_cnt >= 0) ? notification_badge_cnt : (notification_badge_cnt = PreferenceUtils.get(
				context, "badge_notification:" + User.getUserIDX(), 0));
	}

	// 알림 초기화
	public static void clearNotificationBadge(Context context) {

		Database db = Database.getInstance(context);
		// The close sits in finally so the database is closed even if setNotificationReadAll
		// throws.
		db.open();
		try {
			db.setNotificationReadAll();
		} finally {
			db.close();
		}
		setNotificationBadgeCount(context, 0);
	}

	// 어플리케이션 아이콘 뱃지 카운트 설정

	public static String laucherClassName = "";

	public static void setBadgeCountOnApplicationIcon(Context context) {
		int totalBadgeCount = 0;
		// Unloaded -1 values are left out. For example, notifications 3 and messages -1 give a
		// total of 3.
		if (notification_badge_cnt > 0) {
			totalBadgeCount += notification_badge_cnt;
		}
		if (message_badge_cnt > 0) {
			totalBadgeCount += message_badge_cnt;
		}

		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName != null) {
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", launcherClassName);
			intent.putExtra("badge_count", totalBadgeCount);
			context.sendBroadcast(intent);
		}
	}

	public static String getLauncherClassName(Context context) {
		if (laucherClassName.equals("")) {
			PackageManager pm = context.getPackageManager();

			// create the intent with default action and category
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// come up with a list of ResolveInfo objects for apps that match
			// the intent
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

			// go through the list and get the activityInfo
			for (ResolveInfo resolveInfo : resolveInfos) {
				String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
				// The first launcher activity of this package, matched case-insensitively, is
				// cached. When none matches, null is returned and nothing is cached, so the next
				// call queries again.
				if (pkgName.equalsIgnoreCase(context.getPackageName())) {
					// get the class name
					return laucherClassName = resolveInfo.activityInfo.name;
				}
			}
			return null;
		} else {
			return laucherClassName;
		}
	}

}
