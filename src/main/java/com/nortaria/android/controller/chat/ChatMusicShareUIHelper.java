/*
 * Drives a stream-status panel for one chat room by turning streaming callbacks into view
 * visibility and text. The constructor looks up the panel's child views and wires the stop button
 * to broadcast a stop command for the room. start() registers the helper with StreamingUtils under
 * the room id, so it must run before any callbacks can arrive. Sender callbacks show send progress
 * and errors, and receiver callbacks show buffering and play position. stop(), or finalization
 * while still registered, removes the listener kept for that room id.
 */
package com.nortaria.android.controller.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.streaming.StreamingReceiver;
import com.nortaria.android.controller.streaming.StreamingSender;
import com.nortaria.android.controller.streaming.StreamingStatusListener;
import com.nortaria.android.controller.streaming.StreamingUtils;

public class ChatMusicShareUIHelper implements StreamingStatusListener {

	private Context mContext;
	private String mRoomId;
	private View mView;
	/**
	 * Read once from resources in the constructor and used by onBuffering as the status prefix.
	 */
	private String wordBuffering = "";
	/**
	 * Set by start() and cleared by stop(); finalize reads it, and the runtime runs finalizers on
	 * its own thread.
	 */
	private volatile boolean mRegistered = false;

	// UI
	private TextView txtStatus;
	private TextView txtPosition;
	private TextView txtDuration;
	private ProgressBar progressBar;
	private Button btnStop;

	public ChatMusicShareUIHelper(Context context, String room_id, View view) {
		wordBuffering = context.getString(R.string.buffering);
		mContext = context;
		mRoomId = room_id;
		mView = view;

		txtStatus = (TextView) mView.findViewById(R.id.txtStatus);
		txtPosition = (TextView) mView.findViewById(R.id.txtPosition);
		txtDuration = (TextView) mView.findViewById(R.id.txtDuration);
		progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
		btnStop = (Button) mView.findViewById(R.id.btnStop);

		// The click does not change the panel itself; it broadcasts the stop action with the room
		// id, and the panel hides later through stop() or a callback such as onPlayDone.
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("room_id", mRoomId);
				BroadcastController.sendBroadCast("com.nortaria.android.streaming.cmd.stop", bundle);
			}
		});
	}

	/**
	 * Unregisters the room's listener if the helper is collected after start() without a matching
	 * stop().
	 */
	protected void finalize() throws Throwable {
		if (mRegistered) {
			StreamingUtils.removeListener(mRoomId);
		}
		super.finalize();
	}

	public void start() {
		// Hides the panel when neither the current sender room nor the current receiver room is
		// this room, so that no stale panel shows; if either matches, the visibility is left as it
		// is. Both currentRoomId values must be non-null, because equals is called on them.
		if (!StreamingSender.currentRoomId.equals(mRoomId)
				&& !StreamingReceiver.currentRoomId.equals(mRoomId)) {
			hideUI();
		}
		// Registration comes after the hide, so the next callback can show the panel again.
		StreamingUtils.addListener(mRoomId, this);
		mRegistered = true;
	}

	public void stop() {
		// The flag is cleared before unregistering so that finalize does not remove the listener a
		// second time.
		hideUI();
		mRegistered = false;
		StreamingUtils.removeListener(mRoomId);
	}


	private void showUI() {
		// Acts only on the hidden-to-visible change: the first show also hides txtStatus, while
		// later calls leave a status that onSending or onBuffering turned on.
		if (mView.getVisibility() != View.VISIBLE) {
			mView.setVisibility(View.VISIBLE);
			txtStatus.setVisibility(View.GONE);
		}

	}

	private void updateUI(long duration, long position) {
		showUI();

		// Times arrive in milliseconds and are passed as seconds; for example, 185000 ms becomes
		// 185.
		txtDuration.setText(MusicUtils.makeTimeString(mContext, duration / 1000));
		txtPosition.setText(MusicUtils.makeTimeString(mContext, position / 1000));
		// The cast applies before the division, so the millisecond value must fit in an int; for
		// example, 185000 gives a max of 185 and 92000 gives a progress of 92.
		progressBar.setMax((int) (duration) / 1000);
		progressBar.setProgress((int) (position) / 1000);
	}

	private void hideUI() {
		mView.setVisibility(View.GONE);
	}

	@Override
	public void onSendStart() {
		showUI();
	}

	@Override
	public void onSending(int progress) {
		// The percent shows beside the panel; for example, 42 displays "42%".
		showUI();
		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setText(progress + "%");
	}

	@Override
	public void onSendDone() {
		// Hides only the status text; the panel stays up for the play position.
		txtStatus.setVisibility(View.GONE);
	}

	@Override
	public void onSendError() {
		// A failed send hides the whole panel and shows a network-error toast.
		hideUI();
		Toast.makeText(mContext, mContext.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
	}


	// ###### RECEIVER ######
	@Override
	public void onProgressChanged(long position, long duration) {
		// The callback gives position first, while updateUI takes duration first, so the arguments
		// are swapped here.
		updateUI(duration, position);
	}

	@Override
	public void onBuffering(int progress) {
		showUI();
		txtStatus.setVisibility(View.VISIBLE);
		// A value of 0 or below shows only the word, exactly 100 hides the status, and any other
		// value appends a percent; for example, 37 shows the word followed by ":37%".
		if (progress <= 0) {
			txtStatus.setText(wordBuffering);
		} else if (progress == 100) {
			txtStatus.setVisibility(View.GONE);
		} else {
			txtStatus.setText(wordBuffering + ":" + progress + "%");
		}
	}

	@Override
	public void onPlayDone() {
		// The panel stays hidden until the next start, progress or buffering callback.
		hideUI();
	}

	@Override
	public void onReceiveStart() {
		showUI();
	}
}
