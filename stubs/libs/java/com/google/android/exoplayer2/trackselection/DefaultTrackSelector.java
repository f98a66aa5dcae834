// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultTrackSelector: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer picks its own tracks, so this holds nothing.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public class DefaultTrackSelector extends MappingTrackSelector {
    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
