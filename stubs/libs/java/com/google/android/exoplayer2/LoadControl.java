// Stand-in for ExoPlayer 2 (r2.0.x API), LoadControl: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer does its own buffering, so this is only the type.
package com.google.android.exoplayer2;

public interface LoadControl {
}
