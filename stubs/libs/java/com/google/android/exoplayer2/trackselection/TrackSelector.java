// Stand-in for ExoPlayer 2 (r2.0.x API), TrackSelector (generic, as in r2.0.x): not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector<T> {
}
