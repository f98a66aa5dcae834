// Stand-in for ExoPlayer 2 (r2.0.x API), Format: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the type, which AudioRendererEventListener.onAudioInputFormatChanged names.
package com.google.android.exoplayer2;

public final class Format {
    private Format() {
    }
}
