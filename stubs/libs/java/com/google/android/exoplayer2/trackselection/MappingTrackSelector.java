// Stand-in for ExoPlayer 2 (r2.0.x API), MappingTrackSelector: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the types the app names.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    public static final class MappedTrackInfo {
        private MappedTrackInfo() {
        }
    }
}
