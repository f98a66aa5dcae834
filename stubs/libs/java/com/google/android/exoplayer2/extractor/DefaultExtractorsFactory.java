// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultExtractorsFactory: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer picks its own extractor, so this holds nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory() {
    }
}
