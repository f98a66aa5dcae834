/*
 * Static helpers that open screens reachable from several places. The activity helpers start an
 * activity and then apply a slide transition, which needs the context to be an Activity. The
 * dialog helpers cast the context to a support FragmentActivity or AppCompatActivity to get its
 * fragment manager. Friend management and notifications share FragmentHolderActivity and differ
 * only in the mode they pass.
 */
package com.nortaria.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.android.R;
import com.nortaria.android.activity.EqualizerActivity;
import com.nortaria.android.activity.FragmentHolderActivity;
import com.nortaria.android.activity.MusicLibraryActivity;
import com.nortaria.android.list.ListAdapter;
import com.nortaria.android.member.User;
import com.nortaria.android.models.Folder;
import com.nortaria.android.music.ui.DialogFolderSongs;
import com.nortaria.android.music.ui.DialogSearchSongs;

/**
 * ユーティリティ通知系クラス
 * 複数箇所から同じViewがコールされる場合があるのでここに作っておく
 */

public class NaviUtils {

	public static void showFragmentActivity(Context context, ListAdapter.ListMode mode)
	{
		Intent in = new Intent(context, FragmentHolderActivity.class);
		// The mode travels as its ordinal, so the receiver maps the index back to ListMode.
		// Reordering the enum constants changes what older values mean.
		in.putExtra("MODE", mode.ordinal());
		
		// The cast follows startActivity, so with a non-Activity context the activity is already
		// started when ClassCastException is thrown.
		context.startActivity(in);
		((Activity)context).overridePendingTransition(R.anim.activity_left_in,R.anim.activity_outgoing);

	}
	
	public static void showLibraryActivity(Context context)
	{
		Intent in = new Intent(context, MusicLibraryActivity.class);
		context.startActivity(in);
		((Activity)context).overridePendingTransition(R.anim.activity_left_in,R.anim.activity_outgoing);

	}
	
	public static void showMusicSearchDialog(Context context, DialogSearchSongs.OnSongSelectListener listener)
	{
		// Create and show the dialog.
        DialogSearchSongs dialog = DialogSearchSongs.newInstance(listener);
        // The "music_search" tag lets the fragment manager find this dialog.
        dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "music_search");
	}
	
	public static void showEqualizer(Context context)
	{
		Intent intent = new Intent(context, EqualizerActivity.class);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.activity_left_in,R.anim.activity_outgoing);
	}
	
	public static void showFriendManage(Context context)
	{
		showFragmentActivity(context, ListAdapter.ListMode.FRIEND_MANAGE);
	}
	
	/**
	 * Opens a system chooser for any app that accepts plain text. The subject is filled with the
	 * current user's name.
	 */
	public static void showFriendInvite(Context context)
	{
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.msg_invite_subject, User.getUserName(context)));
		sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_invite_body));
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.dialog_title_share)));
		
	}
	
	public static void showNotification(Context context)
	{
		showFragmentActivity(context, ListAdapter.ListMode.NOTIFICATION);
	}
	
	public static void showFolderSongs(Context context, Folder folder)
	{
		DialogFolderSongs dialog = DialogFolderSongs.newInstance(folder);
		// Needs an AppCompatActivity context, or the cast fails before the dialog is shown.
		dialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "folder_songs");
	}
	
}
