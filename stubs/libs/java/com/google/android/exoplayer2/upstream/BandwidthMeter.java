// Stand-in for ExoPlayer 2 (r2.0.x API), BandwidthMeter: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the type.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
