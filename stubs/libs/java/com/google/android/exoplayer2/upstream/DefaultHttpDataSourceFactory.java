// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultHttpDataSourceFactory: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer opens the media itself, so this holds nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter bandwidthMeter) {
    }
}
