/*
 * Callbacks for a shared stream's start, progress, stop and failure.
 */
package com.nortaria.android.controller.chat.share;

public interface OnPlayStatusListener {
    void onStartPlay();

    void onPlay(long position, long duration, int bufferPercent);

    void onStop();

    void onError();
}
