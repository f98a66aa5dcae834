// Stand-in for ExoPlayer 2 (r2.0.x API), MediaSource: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the type that ExoPlayer.prepare takes.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
