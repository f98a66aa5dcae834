/*
 * Plays an incoming shared stream by pointing a StreamingPlayer at a receive URL built from the
 * share key and the user index. It turns player state changes into OnPlayStatusListener calls:
 * onStartPlay once, onError or onStop when playback ends. While the player is playing, a runnable
 * on the main-thread handler reports position and buffer percent every second. stop cancels that
 * polling before stopping the player.
 */
package com.nortaria.android.controller.chat.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.chat.share.StreamPlayer.StreamingPlayer;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.utils.LogUtils;

public class StreamReceiver implements StreamingPlayer.StreamPlayStateListener {
    private StreamingPlayer mStreamingPlayer;
    private Handler mHandler;
    private ChatMessageShareData mChatMessageShareData;
    private OnPlayStatusListener mListener;
    /**
     * Ensures onStartPlay fires at most once per receiver, even if PLAY is reported again.
     */
    private boolean mSentStartPlaying;

    public StreamReceiver(Context context, ChatMessageShareData chatMessageShareData, OnPlayStatusListener onPlayStatusListener) {
        mHandler = new Handler(Looper.getMainLooper());
        mChatMessageShareData = chatMessageShareData;
        mListener = onPlayStatusListener;
        mStreamingPlayer = new StreamingPlayer(context, chatMessageShareData.getDuration());
    }

    public void stop() {
        // Callbacks are removed first so no progress report runs after the player stops.
        mHandler.removeCallbacks(mPlayPositionRunnable);
        mStreamingPlayer.stop();
    }

    public void connect() {
        // The address is the receive base URL plus the share key and user index as query
        // parameters, e.g. base?key=42_1000&mem_idx=42.
        String mediaUrl = SharyApplication.getContext().getString(R.string.url_stream_receive) + "?key=" + mChatMessageShareData.getShareKey() + "&mem_idx=" + User.getUserIDX();
        mStreamingPlayer.setMediaUrl(mediaUrl);
        mStreamingPlayer.setListener(this);
        mStreamingPlayer.play();
    }

    @Override
    public void onBuffering(int percent) {
        // Buffer reports use the player's own duration, while the one-second poll uses the
        // duration from the share data.
        if (mListener != null)
            mListener.onPlay(mStreamingPlayer.getPosition(), mStreamingPlayer.getDuration(), percent);
    }

    @Override
    public void onStatusChanged(StreamingPlayer.PlayState state) {
        LogUtils.log("onStatusChanged:" + state);
        if (mStreamingPlayer.isPlaying()) {
            mHandler.postDelayed(mPlayPositionRunnable, 1000);
            if (state == StreamingPlayer.PlayState.PLAY && mListener != null && !mSentStartPlaying) {
                mSentStartPlaying = true;
                mListener.onStartPlay();
            }
        } else {
            // Any non-playing state ends polling; only ERROR and STOP reach the listener, and
            // other states are ignored.
            mHandler.removeCallbacks(mPlayPositionRunnable);
            if (mListener != null) {
                if (state == StreamingPlayer.PlayState.ERROR)
                    mListener.onError();
                else if (state == StreamingPlayer.PlayState.STOP)
                    mListener.onStop();
            }
        }
    }

    private Runnable mPlayPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the player is playing, so polling ends by itself once
            // playback stops.
            if (mStreamingPlayer.isPlaying()) {
                if (mListener != null)
                    mListener.onPlay(mStreamingPlayer.getPosition(), mChatMessageShareData.getDuration(), mStreamingPlayer.getBufferPercent());

                mHandler.postDelayed(this, 1000);
            }
        }
    };
}
