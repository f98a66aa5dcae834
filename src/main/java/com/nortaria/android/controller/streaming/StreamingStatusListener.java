/*
 * Callbacks, registered per room through StreamingUtils, that receive upload, playback and
 * buffering events.
 */
package com.nortaria.android.controller.streaming;

public interface StreamingStatusListener {
	void onSendStart();
	void onSending(int percent);
	void onSendDone();
	void onSendError();
	void onProgressChanged(long progress,long duration);
	void onPlayDone();
	void onReceiveStart();
	void onBuffering(int percent);
}
