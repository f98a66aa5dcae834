// Stand-in for ExoPlayer 2 (r2.0.x API), TrackSelection: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer picks its own tracks, so this is only the types.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
