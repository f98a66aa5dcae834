// Stand-in for ExoPlayer 2 (r2.0.x API), HttpDataSource: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer opens the media itself, so this is only the types.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
