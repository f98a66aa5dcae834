// Stand-in for ExoPlayer 2 (r2.0.x API), DefaultLoadControl: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// MediaPlayer does its own buffering, so this holds no settings.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl() {
    }
}
