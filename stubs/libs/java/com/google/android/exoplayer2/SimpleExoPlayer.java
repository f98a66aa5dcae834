// Stand-in for ExoPlayer 2 (r2.0.x API), SimpleExoPlayer: not served; this small replacement hands
// the real work to android.media.MediaPlayer: it opens the ExtractorMediaSource's Uri, prepares
// asynchronously, starts and pauses with playWhenReady, and reports STATE_BUFFERING / READY / ENDED /
// IDLE and errors to its listeners. Only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SimpleExoPlayer implements ExoPlayer {

    /** What getDuration returns while the duration is not known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    /** Listener calls are posted here, so they arrive after the call that caused them returns. */
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();

    private AudioRendererEventListener audioDebugListener;
    private MediaPlayer mediaPlayer;
    private ExtractorMediaSource mediaSource;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int bufferedPercentage;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.myLooper();
        this.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    /**
     * Listeners only ever hear onPlayerStateChanged and onPlayerError from this stub; the real
     * player also calls onLoadingChanged, onTimelineChanged and onPositionDiscontinuity.
     */
    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the source's Uri in a fresh MediaPlayer and prepares it asynchronously.
     */
    @Override
    public void prepare(MediaSource source) {
        releasePlayer();
        // Only an ExtractorMediaSource is accepted, and any other source throws; the real player
        // takes any MediaSource.
        if (!(source instanceof ExtractorMediaSource)) {
            throw new IllegalArgumentException("Unsupported media source: " + source);
        }
        mediaSource = (ExtractorMediaSource) source;
        bufferedPercentage = 0;

        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                prepared = true;
                final int sessionId = mp.getAudioSessionId();
                // The debug listener only ever gets onAudioSessionId in this stub; the real player
                // also calls onAudioEnabled, onAudioDecoderInitialized, onAudioInputFormatChanged,
                // onAudioTrackUnderrun and onAudioDisabled.
                if (audioDebugListener != null) {
                    final AudioRendererEventListener debugListener = audioDebugListener;
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            debugListener.onAudioSessionId(sessionId);
                        }
                    });
                }
                if (playWhenReady) {
                    mp.start();
                }
                setState(STATE_READY);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mp == mediaPlayer) bufferedPercentage = percent;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp != mediaPlayer) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                    return true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(STATE_READY);
                    return true;
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer && playbackState != STATE_IDLE) {
                    bufferedPercentage = 100;
                    setState(STATE_ENDED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    fail(new IOException("MediaPlayer error " + what + " (" + extra + ")"));
                }
                return true;
            }
        });

        setState(STATE_BUFFERING);
        try {
            player.setDataSource(context, mediaSource.getUri());
            player.prepareAsync();
        } catch (IOException e) {
            fail(e);
        } catch (RuntimeException e) {
            // setDataSource and prepareAsync also refuse with IllegalArgument-, IllegalState- and
            // SecurityException.
            fail(new IOException(e));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (prepared && mediaPlayer != null && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // Told at once, on the calling thread, as the real player does; a listener added after
        // this call does not hear of it.
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    /**
     * Frees the MediaPlayer. Safe to call more than once.
     */
    @Override
    public void release() {
        releasePlayer();
        playbackState = STATE_IDLE;
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public long getDuration() {
        if (prepared && mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            if (duration > 0) return duration;
        }
        return TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (prepared && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getBufferedPercentage() {
        // This comes only from MediaPlayer's buffering updates, which it sends for streamed media.
        // For a local file the value stays 0 until completion sets it to 100, whereas the real
        // player computes it from the buffered position.
        return bufferedPercentage;
    }

    /**
     * As the real player: the error goes out first, then the player falls back to STATE_IDLE.
     */
    private void fail(IOException cause) {
        if (mediaSource != null) {
            mediaSource.notifyLoadError(cause);
        }
        final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        releasePlayer();
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        final boolean whenReady = playWhenReady;
        final int state = playbackState;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(whenReady, state);
                }
            }
        });
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.release();
        }
    }
}
