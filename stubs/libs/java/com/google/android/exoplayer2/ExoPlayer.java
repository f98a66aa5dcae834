// Stand-in for ExoPlayer 2 (r2.0.x API), ExoPlayer: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the members the app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer {

    /** Nothing to play: not prepared, stopped, or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but cannot play yet because too little is buffered. */
    int STATE_BUFFERING = 2;
    /** Can play at once; plays if playWhenReady is set. */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    interface EventListener {
        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void prepare(MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    void stop();

    void release();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
