/*
 * Adds audio-effect availability flags on top of the base fragment for equalizer screens. onCreate
 * reads the saved equalizer switch from the "musicbuddy" preferences and checks MusicUtils for
 * each effect object, and this check runs again each time the fragment becomes active. Bass boost,
 * virtualizer and reverb count as available only when their effect object exists and the switch is
 * on.
 */
package com.nortaria.android.fragment.base;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.LogUtils;

public abstract class FragmentEqualizerBase extends FragmentBase {

    boolean mEqualizerEnabled;
    boolean mIsEqualizerAvailable = false;
    boolean mIsBassBoostAvailable = false;
    boolean mIsVirtualizerAvailable = false;
    boolean mIsEnvironmentalReverbAvailable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing preference key reads as false, so effects start disabled.
        mEqualizerEnabled = getSupportActivity().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE).getBoolean("simple_eq_equalizer_enable", false);
        checkEffectsAvailable();

    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    /**
     * Changes only the in-memory flag; the stored preference is not written here.
     */
    public void onEqualizerStatusChanged(boolean enabled ) {
        mEqualizerEnabled = enabled;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Checking again on each activation keeps the flags matched to what MusicUtils currently
        // returns.
        checkEffectsAvailable();
    }

    private void checkEffectsAvailable(){
        mIsEqualizerAvailable = MusicUtils.getEqualizer() != null;
        mIsBassBoostAvailable = MusicUtils.getBassBoost()!=null;
        mIsVirtualizerAvailable = MusicUtils.getVirualizer()!=null;
        mIsEnvironmentalReverbAvailable = MusicUtils.getEnvironmentalReverb()!=null;
    }
    protected boolean isEqualizerEnabled() {
        return  mEqualizerEnabled;
    }

    /**
     * Unlike the three getters below, this ignores the equalizer switch.
     */
    protected boolean isEqualizerAvailable() {
        return  mIsEqualizerAvailable;
    }

    protected boolean isBassBoostAvailable() {
        return  mIsBassBoostAvailable && mEqualizerEnabled;
    }

    protected boolean isVirtualizerAvailable() {
        return  mIsVirtualizerAvailable && mEqualizerEnabled;
    }

    protected boolean isEnvironmentalReverbAvailable() {
        LogUtils.log("isEnvironmentalReverbAvailable:" + mIsEnvironmentalReverbAvailable + "," + mEqualizerEnabled);
        return  mIsEnvironmentalReverbAvailable && mEqualizerEnabled;
    }
}
