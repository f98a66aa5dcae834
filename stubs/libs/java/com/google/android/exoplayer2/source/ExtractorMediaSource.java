// Stand-in for ExoPlayer 2 (r2.0.x API), ExtractorMediaSource: not served; playback is handed to android.media.MediaPlayer (see SimpleExoPlayer).
// It carries the Uri to play and reports load errors to its listener on its handler. Only the
// members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final Handler eventHandler;
    private final EventListener eventListener;

    /**
     * The data source and extractor factories are ignored, because MediaPlayer opens the Uri
     * itself; the real source reads the media through them.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The media to play; the stand-in player opens it. */
    public Uri getUri() {
        return uri;
    }

    /** Tells the listener, on the handler given at construction, that loading failed. */
    public void notifyLoadError(final IOException error) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadError(error);
                }
            });
        }
    }
}
