// Stand-in for ExoPlayer 2 (r2.0.x API), ExoPlayerFactory: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * MediaPlayer picks its own tracks and buffers on its own, so the selector and load control
     * are not consulted.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector<?> trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
