// Stand-in for ExoPlayer 2 (r2.0.x API), ExtractorsFactory: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer picks its own extractor, so this is only the type.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
