/*
 * Sends broadcasts that only this app's own receivers can get, one public method per event. Each
 * event method fixes an action string and, when needed, fills a Bundle with the event's values. It
 * then hands off to one of the two sendBroadCast overloads, which build the Intent and send it
 * through the SharyApplication context. Receivers must use exactly the same action strings and
 * extra keys ("ID", "CNT", "STATUS", "NAME", "SONG_ID", "SONG_IDS", "room_id", "oldFile",
 * "newFile"). The class keeps no state, so calls can be made in any order.
 */
package com.nortaria.android.controller;

import android.content.Intent;
import android.os.Bundle;

import com.nortaria.android.SharyApplication;

import java.io.File;

public class BroadcastController {
	public final static void sendBroadCast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		// setPackage limits delivery to receivers in this app's package, so other installed apps
		// listening for the same action do not get it.
		intent.setPackage(SharyApplication.getContext().getPackageName());
		SharyApplication.getContext().sendBroadcast(intent);
	}

	public final static void sendBroadCast(String action, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		// putExtras copies the bundle's entries into the Intent, so the bundle itself is not sent.
		intent.putExtras(bundle);
		intent.setPackage(SharyApplication.getContext().getPackageName());
		SharyApplication.getContext().sendBroadcast(intent);
	}

	public static void sendSessionStatusChanged() {
		sendBroadCast("com.nortaria.android.session.status.changed");
	}

	public static void sendOnConvertedMetadata() {
		sendBroadCast("com.nortaria.android.metatag.converted");
	}

	public static void sendOnReadMessage(String roomId) {
		Bundle bundle = new Bundle();
		bundle.putString("room_id", roomId);

		sendBroadCast("com.nortaria.android.message.read", bundle);
	}

	public static void sendOnMusicCommentCountUpdated(long songId, int cnt) {
		Bundle bundle = new Bundle();
		// "ID" means different things under different actions: a song id here and in the like
		// broadcast, a playlist id in the playlist broadcasts. Receivers must tell them apart by
		// action.
		bundle.putLong("ID", songId);
		bundle.putInt("CNT", cnt);

		sendBroadCast("com.nortaria.android.music.comment.cnt.added", bundle);
	}

	public static void sendOnLikeCountUpdated(long songId, String newStatus,
			int cnt) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", songId);
		// The status string is passed through exactly as the caller gives it, with the new like
		// count beside it under "CNT".
		bundle.putString("STATUS", newStatus);
		bundle.putInt("CNT", cnt);

		sendBroadCast("com.nortaria.android.music.like.cnt.updated", bundle);
	}

	public static void sendArtistUpdated() {
		sendBroadCast("com.nortaria.android.music.artist.updated");
	}

	public static void sendMusicMetaChanged() {
		sendBroadCast("com.nortaria.android.music.meta_changed");
	}

	public static void sendPlayStateChanged() {
		sendBroadCast("com.nortaria.android.music.playstate_changed");
	}

	public static void sendPlayListAdded(long playlistId) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", playlistId);
		sendBroadCast("com.nortaria.android.music.playlist.add", bundle);
	}

	public static void sendPlayListRenamed(long playlistId, String newName) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", playlistId);
		bundle.putString("NAME", newName);
		sendBroadCast("com.nortaria.android.music.playlist.renamed", bundle);
	}

	public static void sendPlayListRemoved(long playlistId) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", playlistId);
		sendBroadCast("com.nortaria.android.music.playlist.removed", bundle);
	}

	public static void sendPlayListSongRemoved(long playlistId, long songId) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", playlistId);
		bundle.putLong("SONG_ID", songId);
		sendBroadCast("com.nortaria.android.music.playlist.song.removed", bundle);
	}

	public static void sendPlayListSongAdded(long playlistId, long[] songIds) {
		Bundle bundle = new Bundle();
		bundle.putLong("ID", playlistId);
		// The whole array of added song ids travels under "SONG_IDS", so one broadcast covers a
		// batch insert.
		bundle.putLongArray("SONG_IDS", songIds);
		sendBroadCast("com.nortaria.android.music.playlist.song.add", bundle);
	}

	public static void sendGenreDeleted() {
		sendBroadCast("com.nortaria.android.music.genre.deleted");
	}

	public static void sendAlbumDeleted() {
		sendBroadCast("com.nortaria.android.music.album.deleted");
	}

	/**
	 * The caller's bundle is forwarded unchanged. FriendCurrentSongController passes the raw push
	 * bundle, so receivers read its "data" JSON string.
	 */
	public static void sendFriendCurrentMusicInfo(Bundle bundle) {
		sendBroadCast("com.nortaria.android.music.current", bundle);
	}

	public static void sendNewNotification() {
		sendBroadCast("com.nortaria.android.notification.new");
	}

	public static void sendFriendUpdated() {
		sendBroadCast("com.nortaria.android.friend.updated");
	}
	
	public static void sendMessageSent() {
		sendBroadCast("com.nortaria.android.message.sent");
	}

	public static void sendUserInfoUpdated() {
		sendBroadCast("com.nortaria.android.member.updated");
	}
	
	/**
	 * SleepTimerController's timer fires this action to pause playback.
	 */
	public static void sendMusicPause() {
		sendBroadCast("com.nortaria.android.music.musicservicecommand.pause");
	}
	
	public static void sendNewsfeedAdded() {
		sendBroadCast("com.nortaria.android.newsfeed.added");
	}

	public static void sendMusicTogglePause() {
		sendBroadCast("com.nortaria.android.music.musicservicecommand.togglepause");
	}

    public static void sendDeviceRegistered() {
        sendBroadCast("com.nortaria.android.device.registered");
    }

    public static void sendFolderRenamed(File dir, File file) {
        Bundle bundle = new Bundle();
        // The first argument is stored as the old path and the second as the new one, both as
        // absolute paths.
        bundle.putString("oldFile", dir.getAbsolutePath());
        bundle.putString("newFile", file.getAbsolutePath());
		sendBroadCast("com.nortaria.android.folder.updated", bundle);
    }

	public static void ringtoneCreated() {
		sendBroadCast("com.nortaria.android.ringtone.created");
	}

	public static void albumCoverChanged() {
		sendBroadCast("com.nortaria.android.album.cover.changed");
	}
}
