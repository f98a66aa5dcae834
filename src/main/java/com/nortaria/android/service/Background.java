/*
 * Long-running Android service that executes commands sent through start intents. onCreate
 * registers a system broadcast receiver for headset, screen, connectivity and Bluetooth A2DP
 * changes. onStartCommand passes each intent's extras to handleCommand, which maps the "command"
 * ordinal back to a Constants.BackgroundCommand and dispatches it. Sync, notification and HTTP
 * jobs go to a SyncController, sending goes to the chat send controller, streaming goes to
 * MusicShareController, and web shares go to a new sender. getSync keeps a single SyncController
 * and rebuilds it when the signed-in member changes.
 */
package com.nortaria.android.service;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.chat.share.StreamingWebShareSender;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.sync.SyncController;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;

/**
 * Runs the commands sent by CommonUtils.sendBackgroundCommand and addHttpJobQueue. The command is
 * the ordinal of Constants.BackgroundCommand under "command"; its arguments travel in the same
 * extras. The service owns the SyncController and, while it runs, the SystemBroadcastReceiver.
 * Logout stops it.
 */
public class Background extends Service {

	/**
	 * Created lazily by getSync and replaced there when the member index changes. Use getSync
	 * rather than this field directly.
	 */
	private SyncController mSync;
	/**
	 * The member the SyncController was built for. Its helpers read per-user state when built,
	 * so a sign-in while the service runs gets a fresh controller.
	 */
	private long mSyncUserIdx;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the service
	 * instance.
	 */
	private SystemBroadcastReceiver mSystemReceiver;

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Receives the SyncController current at creation time.
		mSystemReceiver = new SystemBroadcastReceiver(this, getSync());
		// Listens for headset plug, screen on and off, network connectivity, and Bluetooth A2DP
		// connection changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(mSystemReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the process was killed brings a null intent: only the receiver and the
		// sync set up in onCreate run then.
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// The extras carry app Parcelables such as ChatRoom and ChatMessage. Without the app
			// class loader, getParcelable could fail to find those classes.
			extras.setClassLoader(getClassLoader());
			handleCommand(extras);
		}
		// START_STICKY makes the system recreate the service after a kill, which is why a null
		// intent must be tolerated above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mSystemReceiver != null) {
			unregisterReceiver(mSystemReceiver);
			mSystemReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Example: built while member 5 was signed in, then member 9 signs in. The indexes differ, so
	 * the next call makes a new controller. With the same index, the existing controller is
	 * reused. The first call always builds one because mSync is null.
	 */
	private SyncController getSync() {
		long userIdx = User.getUserIDX();
		if (mSync == null || mSyncUserIdx != userIdx) {
			mSyncUserIdx = userIdx;
			mSync = new SyncController(this);
		}
		return mSync;
	}

	private void handleCommand(Bundle bundle) {
		// A missing "command" gives -1. That value, like any ordinal outside the enum, is ignored
		// by the range check.
		int ordinal = bundle.getInt("command", -1);
		Constants.BackgroundCommand[] commands = Constants.BackgroundCommand.values();
		if (ordinal < 0 || ordinal >= commands.length)
			return;

		switch (commands[ordinal]) {
			case CHECK_NEW:
				getSync().checkNew();
				break;
			case SYNC_GET_NOTIFICATION:
				getSync().getNotifications();
				break;
			case SYNC_FRIEND:
				// Member index of the friend to sync. It is 0 when the extra is absent.
				getSync().getFriend(bundle.getLong("mem_idx"));
				break;
			case SYNC_FRIENDS:
				// Runs only while a member is signed in. The page defaults to 1.
				if (User.isLogin())
					getSync().getFriends(bundle.getInt("page", 1));
				break;
			case SEND_MSG:
				// Asks the send controller to check its pending messages, but only while signed
				// in.
				if (User.isLogin())
					ChatMessageSendController.getInstance().checkMessageSendStatus();
				break;
			case STREAM_CONNECT_TO_SEND:
			case STREAM_CONNECT_TO_RECEIVE:
			case STREAM_PLAY:
				// The room goes under "CHATROOM" (as for the chat screen) and the share message
				// under "data" (as in chat notifications).
				ChatRoom chatRoom = bundle.getParcelable("CHATROOM");
				ChatMessage chatMessage = bundle.getParcelable("data");
				// All three streaming commands need both the room and a message carrying share
				// data, or nothing happens.
				if (chatRoom == null || chatMessage == null || chatMessage.getMusicShareData() == null)
					break;
				if (commands[ordinal] == Constants.BackgroundCommand.STREAM_CONNECT_TO_SEND)
					MusicShareController.getInstance().startSending(chatRoom, chatMessage);
				else if (commands[ordinal] == Constants.BackgroundCommand.STREAM_CONNECT_TO_RECEIVE)
					MusicShareController.getInstance().startReceiver(this, chatRoom, chatMessage);
				else
					MusicShareController.getInstance().onReceiverIsPlaying(chatRoom, chatMessage);
				break;
			case HTTP_JOB:
				// The url is read before the keys are removed. What remains in the bundle, without
				// url and command, becomes the request parameters.
				String url = bundle.getString("url");
				// Everything else in the extras is sent as request params.
				bundle.remove("url");
				bundle.remove("command");
				// When the url is missing, nothing is queued, though the bundle has already lost
				// its two keys.
				if (url != null)
					getSync().addHttpJob(url, bundle);
				break;
			case WEBSHARE:
				// One sender per request, so two links opened at once upload side by side.
				new StreamingWebShareSender(this).send(bundle.getString("KEY"), bundle.getLong("SONG_ID"));
				break;
		}
	}
}
