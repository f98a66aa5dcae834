/*
 * Plays a chat message's shared song from its local file, reports progress to a listener once a
 * second, and signals when playback is over. play() registers a receiver for music play-state
 * changes and asks the main music player to pause. It then builds a MediaPlayer and requests
 * transient audio focus, and prepares the player only if focus is granted; onPrepared starts
 * playback and schedules the progress runnable. stop() undoes this: it unregisters the receiver,
 * cancels progress ticks, releases the player, abandons focus and calls onPlayDone. The isPlaying
 * flag is shared by the player callbacks, the focus listener, the progress runnable and stop().
 */
package com.nortaria.android.controller.chat.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.service.MusicBroadcastReceiver;

import java.io.File;
import java.io.IOException;

public class StreamSenderPlayer {
	/**
	 * Set by the prepare, completion, error and focus callbacks and cleared by stop(); the
	 * progress runnable reschedules itself only while this is true.
	 */
	private boolean isPlaying;
	private MediaPlayer mMediaPlayer;
	private OnSenderPlayerListener mListener;
	/**
	 * Bound to the looper of the thread that constructs the player, so the progress ticks run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	private ChatMessage mChatMessage;
	private BroadcastReceiver mBroadcastReceiver;
	// for audio focus
	private boolean mPausedByTransientLossOfFocus;
	/**
	 * Kept from play() until stop() so the same listener can be passed to abandonAudioFocus; null
	 * means no focus request is outstanding.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocus;

	public interface OnSenderPlayerListener {
		void onPlay(long pos, long dur);

		void onPlayDone();
	}

	public StreamSenderPlayer(ChatMessage chatMessage, OnSenderPlayerListener listener) {
		this.mChatMessage = chatMessage;
		this.mListener = listener;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Removes the receiver if it is still registered when the object is collected, since
		// otherwise only stop() removes it.
		this.unRegisterReceiver();
	}

	public void play() {
		this.registerReceiver();
		// The main music player is paused before this one starts, so the two do not play at once.
		BroadcastController.sendMusicPause();

		// Only a locally stored copy of the song is played; when no path is found, nothing is
		// prepared or played.
		String filePath = LocalMusicInfoController.getFilePath(mChatMessage.getMusicShareData().getSongId());
		if (filePath != null) {
			Uri uri = Uri.fromFile(new File(filePath));
			// play local version
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(SharyApplication.getContext(), uri);
				mMediaPlayer.setLooping(false);

				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						isPlaying = false;
						mListener.onPlayDone();
						return false;
					}
				});

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						isPlaying = true;
						// Makes playback begin at the start of the file.
						mp.seekTo(0);
						mp.start();

						// The first progress report comes one second after playback starts; after
						// that the runnable schedules itself.
						mHandler.postDelayed(runnablePlayProgress, 1000);
					}
				});

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						isPlaying = false;
						// stop() releases the player and reports completion to the listener.
						stop();
					}
				});

				// handle audio focus
				mAudioFocus = new AudioManager.OnAudioFocusChangeListener() {

					@Override
					public void onAudioFocusChange(int focusChange) {

						// Focus changes can arrive after stop() has released and nulled the
						// player.
						if (mMediaPlayer == null) {
							return;
						}
						switch (focusChange) {
						case android.media.AudioManager.AUDIOFOCUS_GAIN:
							// Resumes only if a transient loss paused playback; otherwise
							// regaining focus just restores full volume after ducking.
							if (!isPlaying && mPausedByTransientLossOfFocus) {
								mMediaPlayer.start();
							} else {
								mMediaPlayer.setVolume(1.0f, 1.0f);
							}
							isPlaying = true;
							break;
						// A permanent loss stops the player instead of pausing it, and clears the
						// flag, so a later gain only resets the volume.
						case android.media.AudioManager.AUDIOFOCUS_LOSS:
							mPausedByTransientLossOfFocus = false;
							if (isPlaying)
								mMediaPlayer.stop();
							isPlaying = false;
							break;
						case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							// Ducks the volume to 20 percent while another app holds transient
							// focus.
							mMediaPlayer.setVolume(0.2f, 0.2f);
							mPausedByTransientLossOfFocus = false;
							break;
						case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							if (isPlaying)
								mMediaPlayer.pause();
							isPlaying = false;
							// This flag is what lets the next AUDIOFOCUS_GAIN call start() to
							// resume.
							mPausedByTransientLossOfFocus = true;
							break;
						}

					}
				};

				AudioManager manager = (AudioManager) SharyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
				// Requests transient focus on the music stream; the player is prepared only when
				// the request is granted.
				int result = manager.requestAudioFocus(mAudioFocus, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					mMediaPlayer.prepareAsync();
					// The equalizer is attached right after prepareAsync, before onPrepared fires.
					MusicUtils.initEqualizer(mMediaPlayer, SharyApplication.getContext());
				} else {
					// When focus is denied, stop() releases the player that was never prepared and
					// reports done.
					stop();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		// Each teardown step checks for null first, so stop() can run after a partial play(), and
		// onPlayDone is called on every call.
		this.unRegisterReceiver();
		isPlaying = false;
		mHandler.removeCallbacks(runnablePlayProgress);
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mAudioFocus != null) {
			((AudioManager) SharyApplication.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocus);
			mAudioFocus = null;
		}
		mListener.onPlayDone();
	}

	private Runnable runnablePlayProgress = new Runnable() {

		@Override
		public void run() {
			// Removing pending copies first keeps at most one tick queued.
			mHandler.removeCallbacks(this);

			if (mMediaPlayer != null && isPlaying) {
				// Both values are in milliseconds; three seconds into a three-minute song this
				// sends onPlay(3000, 180000).
				mListener.onPlay(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
				mHandler.postDelayed(this, 1000);
			} else {
				mHandler.removeCallbacks(this);
			}

		}
	};

	// stops this player when the music player starts playing
	private void registerReceiver() {
		// The null check stops a second registration when play() is called again.
		if (this.mBroadcastReceiver == null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("com.nortaria.android.music.playstate_changed");

			this.mBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("com.nortaria.android.music.playstate_changed")) {
						// Reads a static flag from MusicBroadcastReceiver rather than from the
						// intent, and stops only when the main player is now playing.
						boolean playerIsPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
						if (playerIsPlaying) {
							stop();
						}
					}
				}
			};

			SharyApplication.getContext().registerReceiver(this.mBroadcastReceiver, iFilter);
		}
	}

	// unregister BroadCastReceiver
	private void unRegisterReceiver() {
		if (this.mBroadcastReceiver != null) {
			// Nulling the field makes later calls skip unregistering, since unregisterReceiver
			// throws for a receiver that is not registered.
			SharyApplication.getContext().unregisterReceiver(this.mBroadcastReceiver);
			this.mBroadcastReceiver = null;
		}
	}
}
