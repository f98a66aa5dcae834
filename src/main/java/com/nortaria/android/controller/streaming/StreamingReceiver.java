/*
 * Plays a shared stream for a room from a server URL built from a share key and the member index.
 * connect() pauses the local player and ends any current stream. It then requests audio focus and
 * prepares a MediaPlayer asynchronously, which starts playback and a one-second progress loop that
 * report to StreamingUtils. The stream stops on a stop broadcast or when the local player reports
 * it is playing. When a stream completes, local music resumes only if it was playing before
 * connect(). mIsPlaying and currentRoomId are static, so all instances share them.
 */
package com.nortaria.android.controller.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.service.MusicBroadcastReceiver;

import java.io.IOException;

public class StreamingReceiver {
    /**
     * Set true when the player is prepared and false on error, completion and stop().
     */
    public static boolean mIsPlaying = false;

    /**
     * Holds the room passed to the latest connect(); stop() does not clear it.
     */
    public static String currentRoomId = "";

    MediaPlayer mMediaPlayer;

    /**
     * The broadcast receiver registered in the constructor is unregistered only here.
     */
    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    private Context mContext;
    BroadcastReceiver mBroadcastReceiver;

    public StreamingReceiver(Context context) {
        mContext = context;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        registerReceiver();
    }

    long mDuration;
    public void connect(final String shareKey, final String roomId, long duration) {

        // Captured before the pause broadcast so completion knows whether to resume local
        // playback.
        mWasPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
        BroadcastController.sendMusicPause();

        // Runs before the room fields are overwritten, so onPlayDone() is reported for the
        // previous room and its player and focus are released.
        stop();
        StreamingUtils.onReceiveStart(roomId);

        currentRoomId = roomId;
        mRoomId = roomId;
        mShareKey = shareKey;
        mDuration = duration;
        // For example, key "abc" and member 7 give the stream URL followed by
        // "?key=abc&mem_idx=7".
        String url = mContext.getString(R.string.url_stream_receive) + "?key=" + shareKey + "&mem_idx=" + User.getUserIDX();

        try {
            Uri myUri = Uri.parse(url);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mContext, myUri);
            mMediaPlayer.setLooping(false);

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mIsPlaying = false;

                    StreamingUtils.onPlayDone(mRoomId);

                    // Returning false makes MediaPlayer also call the completion listener, which
                    // runs stop() and the resume check.
                    return false;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mIsPlaying = true;

                    mp.seekTo(0);
                    mp.start();

                    MusicShareHelper.newInstance(mContext).playing(mShareKey,mRoomId);

                    // Starts the progress loop one second after playback begins.
                    mHandler.postDelayed(runnablePlayProgress,1000);
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mIsPlaying = false;
                    stop();

                    if(mWasPlaying) {
                        MusicUtils.play(mContext);
                    }
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Uses the connect() parameter captured for this player rather than mRoomId.
                    StreamingUtils.onBuffering(roomId, percent);
                }
            });

            mAudioFocus = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                    if(mMediaPlayer != null) {
                        switch (focusChange) {
                            // resume playback
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // Playback restarts after a transient pause; otherwise volume is
                                // raised back to full after ducking. The start() below runs in
                                // both cases.
                                if (!mMediaPlayer.isPlaying() && mPausedByTransientLossOfFocus) {
                                    mMediaPlayer.start();
                                } else {
                                    mMediaPlayer.setVolume(1.0f, 1.0f);
                                }
                                mMediaPlayer.start();
                                break;

                            // Loss of audio focus for a short time, but it's ok to keep playing
                            // after lower the sound volume.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // Ducks to 20% volume and clears the flag, so a later gain
                                // restores volume rather than treating this as a pause.
                                mMediaPlayer.setVolume(0.2f, 0.2f);
                                mPausedByTransientLossOfFocus = false;
                                break;

                            // Loss of audio focus for a short time. Pause playback and resume later
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                if (mIsPlaying) {
                                    mMediaPlayer.pause();
                                }
                                // The flag is set even when nothing was playing.
                                mPausedByTransientLossOfFocus = true;
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS:
                                mPausedByTransientLossOfFocus = false;
                                if (mIsPlaying) {
                                    mMediaPlayer.stop();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            };

            // A transient focus request tells other apps to expect focus back once this stream
            // ends.
            int audioFocusRequestState = mAudioManager.requestAudioFocus(mAudioFocus,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // Without focus, stop() releases the new player and reports the room done instead of
            // preparing.
            if (audioFocusRequestState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mMediaPlayer.prepareAsync();
                MusicUtils.initEqualizer(mMediaPlayer,mContext);
            } else {
                stop();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String mShareKey;
    String mRoomId;

    AudioManager mAudioManager;
    public AudioManager.OnAudioFocusChangeListener mAudioFocus;
    boolean mPausedByTransientLossOfFocus = false;
    boolean mWasPlaying = false;

    /**
     * Can run again after release: the player block is skipped, but focus is abandoned and
     * onPlayDone() is sent every time.
     */
    public void stop() {
        mIsPlaying = false;

        // An exception from any of these calls is logged, and the focus release and done report
        // below still run.
        try {
            if(mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mAudioFocus != null) {
            mAudioManager.abandonAudioFocus(mAudioFocus);
        }

        StreamingUtils.onPlayDone(mRoomId);
    }

    private void registerReceiver() {

        // The null check prevents registering a second receiver for the same instance.
        if(mBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.nortaria.android.music.playstate_changed");
            intentFilter.addAction("com.nortaria.android.streaming.cmd.stop");

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Only a report that the local player is playing ends the stream; a pause
                    // report is ignored.
                    if (action.equals("com.nortaria.android.music.playstate_changed")) {
                        boolean isPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
                        if(isPlaying) {
                            stop();
                        }
                    }
                    else if (action.equals("com.nortaria.android.streaming.cmd.stop")) {
                        stop();
                    }
                }
            };

            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {

        if(mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

    }

    /**
     * Bound to the constructing thread's looper, so the progress loop runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable runnablePlayProgress = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps only one pending progress tick.
            mHandler.removeCallbacks(this);

            if(mMediaPlayer != null && mIsPlaying) {
                long duration = mMediaPlayer.getDuration();

                //Http로 받을경우 duration이 0으로 나와서 음악 메타데이터의 값으로
                if(duration <= 0) { duration = mDuration;}

                // For example, if getDuration() returns 0 and the stored duration is 215000,
                // progress is reported against 215000.
                StreamingUtils.onProgressChanged(mRoomId,mMediaPlayer.getCurrentPosition(),duration);

                mHandler.postDelayed(this,1000);
            } else {
                // The loop ends and reports the room done once the player is released or no longer
                // playing.
                StreamingUtils.onPlayDone(mRoomId);
                mHandler.removeCallbacks(this);
            }
        }
    };
}
