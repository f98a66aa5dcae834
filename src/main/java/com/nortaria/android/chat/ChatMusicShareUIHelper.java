/*
 * Drives a chat room's music-sharing panel from streaming callbacks. start registers the helper as
 * the room's streaming listener and keeps a weak entry in a static per-room map; it hides the
 * panel unless the sender or receiver is already on this room. Sending, buffering and progress
 * callbacks show the panel and write percent or time text, while an error or finished playback
 * hides it. The stop button only broadcasts a stop command carrying the room id. stop and finalize
 * remove the room's listener.
 */
package com.nortaria.android.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.streaming.StreamingReceiver;
import com.nortaria.android.controller.streaming.StreamingSender;
import com.nortaria.android.controller.streaming.StreamingStatusListener;
import com.nortaria.android.controller.streaming.StreamingUtils;
import com.nortaria.android.lib.musicutils.MusicUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ChatMusicShareUIHelper implements StreamingStatusListener {
    /**
     * Keyed by room id, so a later start for the same room replaces the entry. Weak references let
     * a helper be collected while still listed, which finalize relies on.
     */
    private static final Map<String, WeakReference<ChatMusicShareUIHelper>> sCurrentHelpers =
            new HashMap<String, WeakReference<ChatMusicShareUIHelper>>();

    private String mRoomId;
    private TextView txtStatus, txtPosition, txtDuration;
    private ProgressBar progressBar;
    private Button btnStop;

    private View mView;
    private Context mContext;
    /**
     * Read from resources once and reused as the prefix of buffering status text.
     */
    private String wordBuffering = "";

    public ChatMusicShareUIHelper(Context context, String room_id, View view) {
        wordBuffering = context.getString(R.string.buffering);
        mContext = context;
        mRoomId = room_id;
        mView = view;

        txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        txtPosition = (TextView) view.findViewById(R.id.txtPosition);
        txtDuration = (TextView) view.findViewById(R.id.txtDuration);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("room_id", mRoomId);
                Lib.sendBroadCast(mContext, "com.nortaria.android.streaming.cmd.stop", bundle);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        WeakReference<ChatMusicShareUIHelper> current;
        // Locked because finalize runs on the finalizer thread while start may run on another.
        synchronized (sCurrentHelpers) {
            current = sCurrentHelpers.get(mRoomId);
        }
        // A weak reference is cleared before its referent is finalized, so if this helper is still
        // the room's latest entry, get() returns null and the listener is removed. If a newer
        // helper has taken the room, its listener is left in place.
        if (current == null || current.get() == null)
            StreamingUtils.removeListener(mRoomId);
        super.finalize();
    }

    public void start() {
        // The empty branch leaves visibility unchanged when a stream for this room is already
        // active.
        if (StreamingSender.currentRoomId.equals(mRoomId)
                || StreamingReceiver.currentRoomId.equals(mRoomId)) {
        } else {
            hideUI();
        }
        synchronized (sCurrentHelpers) {
            sCurrentHelpers.put(mRoomId, new WeakReference<ChatMusicShareUIHelper>(this));
        }
        StreamingUtils.addListener(mRoomId, this);
    }

    public void stop() {
        StreamingUtils.removeListener(mRoomId);
    }

    private void showUI() {
        if (mView.getVisibility() != View.VISIBLE)
            mView.setVisibility(View.VISIBLE);
    }

    private void updateUI(long duration, long position) {
        showUI();
        // Values arrive in milliseconds and are shown as seconds, for example 215000 becomes 215.
        txtDuration.setText(MusicUtils.makeTimeString(mContext, duration / 1000));
        txtPosition.setText(MusicUtils.makeTimeString(mContext, position / 1000));
        // The bar's max and progress use the same whole-second scale, so 215000 and 107500 give
        // max 215 and progress 107.
        progressBar.setMax((int) duration / 1000);
        progressBar.setProgress((int) position / 1000);
    }

    private void hideUI() {
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onSendStart() {
        showUI();
    }

    @Override
    public void onSending(int percent) {
        showUI();
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(percent + "%");
    }

    @Override
    public void onSendDone() {
        // Only the percent text is hidden, and the panel stays up for the playback callbacks that
        // follow.
        txtStatus.setVisibility(View.GONE);
    }

    @Override
    public void onSendError() {
        hideUI();
        Toast.makeText(mContext, mContext.getString(R.string.msg_network_error), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onProgressChanged(long position, long duration) {
        updateUI(duration, position);
    }

    @Override
    public void onBuffering(int percent) {
        showUI();
        txtStatus.setVisibility(View.VISIBLE);
        // Zero or less shows the bare word, and 100 hides the status line. Anything in between
        // shows the word, a colon and the percent, such as 40 giving ":40%" after the word.
        if (percent <= 0) {
            txtStatus.setText(wordBuffering);
        } else if (percent == 100) {
            txtStatus.setVisibility(View.GONE);
        } else {
            txtStatus.setText(wordBuffering + ":" + percent + "%");
        }
    }

    @Override
    public void onPlayDone() {
        // Playback finishing hides the whole panel until another send or receive starts.
        hideUI();
    }

    @Override
    public void onReceiveStart() {
        showUI();
    }
}
