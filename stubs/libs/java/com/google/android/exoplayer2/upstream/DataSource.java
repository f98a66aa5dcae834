// Stand-in for ExoPlayer 2 (r2.0.x API), DataSource: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer opens the media itself, so this is only the types.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
