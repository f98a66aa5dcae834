// Stand-in for ExoPlayer 2 (r2.0.x API), AdaptiveVideoTrackSelection: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer picks its own tracks, so the factory holds nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveVideoTrackSelection implements TrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
