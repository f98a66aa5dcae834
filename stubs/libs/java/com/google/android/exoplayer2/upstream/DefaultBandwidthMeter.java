// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultBandwidthMeter: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer measures nothing it would share, so this holds nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
