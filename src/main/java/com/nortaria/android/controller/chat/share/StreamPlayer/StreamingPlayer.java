/*
 * Streams audio from a URL through ExoPlayer and reports its state to one listener, while managing
 * audio focus and the music stream volume. Callers set the URL with setMediaUrl and then call
 * play(), which requests focus, releases any earlier player, builds a media source over an
 * HTTP-capable data source and prepares a new player that starts as soon as it is ready. ExoPlayer
 * callbacks are mapped to PlayState through updateStatus, which also releases the player and audio
 * focus on STOP or ERROR. Focus changes either stop playback or lower the stream to a tenth of its
 * maximum, remembering the previous volume so it can be restored later.
 */
package com.nortaria.android.controller.chat.share.StreamPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.LogUtils;

import java.io.IOException;

public class StreamingPlayer implements ExoPlayer.EventListener, ExtractorMediaSource.EventListener, AudioManager.OnAudioFocusChangeListener, AudioRendererEventListener
{
    /**
     * Replaced on every play(); the getters and stop() read it, so they need play() to have run
     * first.
     */
    private SimpleExoPlayer mExoPlayer;

    /**
     * Changed only through updateStatus, which is only given STOP, PLAY or ERROR by this class.
     */
    private PlayState mPlayState = PlayState.STOP;
    private StreamPlayStateListener mListener;
    private AudioManager mAudioManager;


    private String mMediaUrl;
    /**
     * Baseline music-stream volume, captured at construction and again on each transient focus
     * loss, and written back when focus returns or is released.
     */
    private int mCurrentVolume;
    /**
     * Set while the volume is lowered for a transient focus loss, so releaseAudioFocus knows it
     * must restore mCurrentVolume.
     */
    private boolean mVolumeLowered;


    public enum PlayState {CONNECTING, PLAY, BUFFERING, ERROR, STOP}

    /**
     * onStatusChanged follows every updateStatus call; onBuffering fires when ExoPlayer enters its
     * buffering state and carries the current buffered percentage.
     */
    public interface StreamPlayStateListener
    {

        void onStatusChanged(StreamingPlayer.PlayState playState);

        void onBuffering(int percent);
    }

    /**
     * Reads the music stream volume once so there is a value to restore even if focus is lost
     * before play().
     */
    public StreamingPlayer(Context activity, long duration) {
        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setListener(StreamPlayStateListener l) {
        this.mListener = l;
    }

    public void setMediaUrl(String url) {
        mMediaUrl = url;
    }

    public void play() {

        // Focus is requested before the player is built; any later focus change is delivered to
        // onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Only one player lives at a time; the previous one is stopped and released before a new
        // one is created.
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }

        // The no-argument Handler binds to the calling thread's Looper, and the media source and
        // track selector post their events through it, so play() must run on a Looper thread.
        Handler mainHandler = new Handler();

        Uri mp3Uri = Uri.parse(mMediaUrl);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The same bandwidth meter feeds both the data source and the adaptive track selection, so
        // both work from one set of measurements.
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Passing this makes onLoadError receive the source's load failures.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(mp3Uri, dataSourceFactory, extractorsFactory, mainHandler, this);

        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        mExoPlayer = ExoPlayerFactory.newSimpleInstance(SharyApplication.getContext(), trackSelector, loadControl);
        // With play-when-ready set, playback starts on its own once buffered, and the READY
        // transition reaches onPlayerStateChanged as PLAY.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(this);
        // The audio debug listener is what delivers onAudioSessionId, which attaches the
        // equalizer.
        mExoPlayer.setAudioDebugListener(this);
        mExoPlayer.prepare(mediaSource);
    }

    /**
     * Releases the player and audio focus without touching mPlayState, so no listener call is made
     * here.
     */
    public void stop() {
        mExoPlayer.stop();
        mExoPlayer.removeListener(this);
        mExoPlayer.release();
        releaseAudioFocus();
    }

    public boolean isPlaying() {
        // CONNECTING and BUFFERING count as playing, so focus loss handling also applies while the
        // stream is still loading.
        return mPlayState == PlayState.PLAY || mPlayState == PlayState.BUFFERING || mPlayState == PlayState.CONNECTING;
    }


    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    public int getBufferPercent() {
        return mExoPlayer.getBufferedPercentage();
    }

    public PlayState getPlayState() {
        return mPlayState;
    }

    public void setVolume(int volume) {
        // The value is a stream volume index from 0 to getStreamMaxVolume; the 0 flag shows no
        // system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void releaseAudioFocus() {
        // A lowered volume is put back before focus is abandoned, so stopping during a transient
        // loss does not leave the stream quiet.
        if (mVolumeLowered) {
            mVolumeLowered = false;
            setVolume(mCurrentVolume);
        }
        mAudioManager.abandonAudioFocus(this);
    }

    private void updateStatus(PlayState status) {
        // The listener is called before the player is released, so on STOP or ERROR it can still
        // read position or duration inside its callback.
        mPlayState = status;
        if (mListener != null) {
            mListener.onStatusChanged(mPlayState);
        }
        if (status == PlayState.STOP || status == PlayState.ERROR) {
            mExoPlayer.removeListener(this);
            mExoPlayer.release();
            releaseAudioFocus();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // IDLE and ENDED both map to STOP and tear down the player; BUFFERING only reports a
        // percentage and leaves mPlayState unchanged.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                updateStatus(PlayState.STOP);
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (mListener != null) {
                    mListener.onBuffering(mExoPlayer.getBufferedPercentage());
                }
                break;
            case ExoPlayer.STATE_IDLE:
                updateStatus(PlayState.STOP);
                break;
            case ExoPlayer.STATE_READY:
                updateStatus(PlayState.PLAY);
                break;
        }
    }

    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any playback error becomes ERROR, which releases the player and audio focus through
        // updateStatus.
        updateStatus(PlayState.ERROR);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus writes back the saved volume and clears the flag, so a later
                // release does not restore it a second time.
                setVolume(mCurrentVolume);
                mVolumeLowered = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss ends playback, but only while isPlaying() is true.
                if (isPlaying()) {
                    updateStatus(PlayState.STOP);
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // remember the current volume and lower it to 10% of the maximum
                if (isPlaying()) {
                    // The current volume is saved first so it can be restored; with a maximum of
                    // 15, 15 * 10 / 100 = 1.5 is truncated to 1.
                    mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    setVolume((int) ((float)(maxVol * 10) / 100));
                    mVolumeLowered = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking gets the same treatment as a transient loss: remember the volume and
                // drop it to a tenth of the maximum.
                if (isPlaying()) {
                    mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    setVolume((int) ((float)(maxVol * 10) / 100));
                    mVolumeLowered = true;
                }
                break;
        }
    }




    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local URIs itself and hands network URIs to the HTTP
        // factory built below, with the bandwidth meter observing transfers.
        return new DefaultDataSourceFactory(SharyApplication.getContext(), bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent string is built by ExoPlayer's Util from the application context and the
        // name "Shary".
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(SharyApplication.getContext(), "Shary"), bandwidthMeter);
    }

    @Override
    public void onLoadError(IOException error) {
        // Load errors are only logged; failures that stop playback arrive separately through
        // onPlayerError.
        LogUtils.log("onLoadError:" + error.getLocalizedMessage());
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
    }

    @Override
    public void onAudioSessionId(int sessionId) {
        // Each audio session id reported by the renderer gets the equalizer attached to it.
        MusicUtils.initEqualizer(sessionId, SharyApplication.getContext());
    }

    @Override
    public void onAudioDecoderInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
    }

}
