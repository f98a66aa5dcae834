/*
 * Attaches the platform Visualizer to the current playback audio session and forwards waveform
 * captures to an AudioVisualizerView. enable reuses the existing Visualizer when the session id is
 * unchanged. Otherwise it releases the old one and builds a new one at the largest capture size
 * and fastest rate. disable, also run from finalize, releases the Visualizer and drops the view. A
 * capture that arrives after the view has been collected disables everything.
 */
package com.nortaria.android.controller.music;

import android.media.audiofx.Visualizer;

import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.widget.AudioVisualizerView;

import java.lang.ref.WeakReference;

/**
 * サウンドビジュアライザのコントローラー
 */
public class VisualizerController implements Visualizer.OnDataCaptureListener {
    private WeakReference<AudioVisualizerView> mView;
    private Visualizer mVisualizer;
    /**
     * -1 means no session has been attached.
     */
    private long currentAudioSessionId = -1;


    public VisualizerController(AudioVisualizerView view) {
        mView = new WeakReference<AudioVisualizerView>(view);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disable();
        mView = null;
    }

    /**
     * 有効にする
     */
    public void enable(AudioVisualizerView view) {
        // A session id of 0 or less does nothing.
        if (MusicUtils.getAudioSessionId() > 0) {
            if (currentAudioSessionId == MusicUtils.getAudioSessionId() && mVisualizer != null) {
                mVisualizer.setEnabled(true);
            } else {
                mView = new WeakReference<AudioVisualizerView>(view);
                // Only the rebuild path swaps in the given view and calls initView.
                mView.get().initView();

                currentAudioSessionId = MusicUtils.getAudioSessionId();
                if (mVisualizer != null) {
                    mVisualizer.setEnabled(false);
                    mVisualizer.release();
                    mVisualizer = null;
                }
                try {
                    // If construction throws, mVisualizer stays null, so the next enable rebuilds,
                    // because reuse needs a non-null Visualizer.
                    mVisualizer = new Visualizer(MusicUtils.getAudioSessionId());
                } catch (java.lang.UnsupportedOperationException e){
                    mVisualizer = null;
                    return;
                } catch (java.lang.RuntimeException e2) {
                    mVisualizer = null;
                    return;
                }

                // Capture size can only be set while the Visualizer is disabled.
                mVisualizer.setEnabled(false);

                // Index 1 of the range is the largest supported size.
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // Waveform capture on, FFT off, so only onWaveFormDataCapture is driven by this
                // setup.
                mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), true, false);
                mVisualizer.setEnabled(true);
            }
        }

    }

    /**
     * 無効にする
     */
    public void disable() {
        if (mVisualizer != null) {
            // The listener is cleared before release so no further captures arrive.
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate(), false, false);
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
            mView = null;
        }
    }



    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mView!= null && mView.get() != null){
            mView.get().updateVisualizer(bytes);
        }else{
            this.disable();
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mView!= null && mView.get() != null){
            mView.get().updateVisualizerFFT(bytes);
        }else{
            this.disable();
        }
    }
}
