/*
 * Reacts to system broadcasts for wired headset plugging, Bluetooth A2DP connection changes,
 * screen on/off and connectivity changes. Plugging in a headset or connecting a Bluetooth audio
 * device can start playback through playMusic, which starts MediaPlaybackService with a "play"
 * command. That happens only when the matching setting is on, no call is active and no audio is
 * playing. Unplugging or disconnecting pauses this app's player via BroadcastController. Screen
 * and network state are kept in static flags that the constructor seeds and onReceive keeps
 * current, and regaining the network triggers a chat resend check and a sync.
 */
package com.nortaria.android.service;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.controller.sync.SyncController;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.PermissionUtils;

public class SystemBroadcastReceiver extends BroadcastReceiver {
	private Context 		context;
	private SyncController 	sync;

	/**
	 * Static so they can be read without the receiver instance. Only the constructor and onReceive
	 * write them, and isScreenOn stays false until the first screen broadcast arrives.
	 */
	public static boolean 	isScreenOn 			= 	false;
	public static boolean 	isNetworkConnected 	= 	true;
	public static boolean 	isWiFiConnection 	= 	false;

	public SystemBroadcastReceiver(Context context, SyncController sync) {
		super();
		
		this.context = context;
		this.sync    = sync;

		// To set a default value
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Seeds both network flags at construction so they hold real values before the first
		// connectivity broadcast arrives.
		isNetworkConnected = activeNetwork != null && activeNetwork.isConnected();
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi.isConnected())
			isWiFiConnection = true;
		else
			isWiFiConnection = false;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		AudioManager manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Sampled once per broadcast. This reports audio from any app, while MusicUtils.isPlaying
		// reports only this app's player, so both are checked before auto-starting.
		final boolean isMusicActive = manager.isMusicActive();

		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A missing extra yields -1, which falls to default and does nothing; 0 is unplugged
			// and 1 is plugged.
			int state = intent.getIntExtra("state", -1);
			switch (state) {
				case 0:
					if (MusicUtils.isPlaying())
						BroadcastController.sendMusicPause();
					break;
				case 1:
					// Auto-start only if neither this app nor any other app is playing audio,
					// and not for the sticky state replayed when the receiver is registered.
					if(!MusicUtils.isPlaying() && !isMusicActive && !isInitialStickyBroadcast()) {
						playMusicWithHeadsetConnected();
					}
					break;
				default:
					break;
			}
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			isScreenOn = false;
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			isScreenOn = true;
		} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			// If network is back retry syncing
			if(isConnected && isConnected != isNetworkConnected) {
				ChatMessageSendController.getInstance().checkMessageSendStatus();
				ChatMessageSyncController.getInstance().sync();
			}
			isNetworkConnected = isConnected;
			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(mWifi.isConnected())
				isWiFiConnection = true;
			else
				isWiFiConnection = false;
		} else {
			if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				// MIN_VALUE matches neither state, so a missing extra is ignored. Intermediate
				// states such as connecting or disconnecting are also ignored.
				int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, Integer.MIN_VALUE);

				if(state == BluetoothA2dp.STATE_CONNECTED) {
					if(!isMusicActive && !MusicUtils.isPlaying())
						playMusicWithA2DPConnected();
				} else if(state == BluetoothA2dp.STATE_DISCONNECTED) {
					if(MusicUtils.isPlaying())
						BroadcastController.sendMusicPause();
				}
			}
		}
	}

	private void playMusicWithHeadsetConnected() {
		if(SettingController.getHeadphoneAutoStartSetting(context)) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Auto-start is skipped while the phone is ringing or in a call.
			if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				playMusic();
			}
		}
	}

	private void playMusicWithA2DPConnected() {
		if(SettingController.getBluetoothAutoStartSetting(context)) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				playMusic();
			}
		}
	}

	private void playMusic() {
		// Playback needs read access to external storage. Without it the request is only logged
		// and no service is started.
		if(PermissionUtils.hasReadExternalStorage()) {
			Intent intent = new Intent(context, MediaPlaybackService.class);
			Bundle b = new Bundle();
			b.putString("command", "play");
			intent.putExtras(b);
			context.startService(intent);
		} else {
			LogUtils.log(SystemBroadcastReceiver.class.getSimpleName()+": no permission for read storage");
		}
	}
}
