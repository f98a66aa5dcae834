// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultDataSourceFactory: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer opens the media itself, so this holds nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, BandwidthMeter bandwidthMeter, DataSource.Factory baseDataSourceFactory) {
    }
}
