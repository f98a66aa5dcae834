// Stand-in for ExoPlayer 2 (r2.0.x API), DecoderCounters: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the type, which AudioRendererEventListener names.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    private DecoderCounters() {
    }
}
