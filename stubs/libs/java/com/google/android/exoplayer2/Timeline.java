// Stand-in for ExoPlayer 2 (r2.0.x API), Timeline: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// Only the type, which EventListener.onTimelineChanged names.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
