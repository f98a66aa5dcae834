/*
 * Shows two dials whose positions are stored in the "musicbuddy" shared preferences under
 * equalizer_reverb_level and equalizer_reverb_roomlevel. The dials are restored from those keys
 * when the view is built, and each dial change writes its key back and then asks MusicUtils to
 * re-apply the equalizer settings. onCreate must run before the view callbacks because they read
 * mPreferences. Both dials are enabled only while isEnvironmentalReverbAvailable() is true,
 * checked when the fragment becomes active and on each equalizer status change that arrives while
 * active.
 */
package com.nortaria.android.fragment.equalizer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.musicutils.SharedPreferencesCompat;
import com.nortaria.android.fragment.base.FragmentEqualizerBase;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.DialButton;

public class FragmentEqualizerAdvanced extends FragmentEqualizerBase implements DialButton.OnDialProgressChangeListener {

    /**
     * Factory method to generate a new instance of the fragment.
     */
    public static synchronized FragmentEqualizerAdvanced newInstance() {
        FragmentEqualizerAdvanced fragment = new FragmentEqualizerAdvanced();
        return fragment;
    }

    private DialButton mDialReverb;
    private DialButton mDialRoomLevel;
    /**
     * Opened with the same file name and mode as FragmentEqualizerTab, so both fragments read and
     * write one preference store.
     */
    private SharedPreferences mPreferences;
    private FrameLayout mFrameReverb, mFrameRoomLevel;

    /**
     * Required empty public constructor
     */
    public FragmentEqualizerAdvanced() {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE.
        mPreferences = getSupportActivity().getSharedPreferences("musicbuddy", 0);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_equalizer_extended;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // Both frames contain children with the same ids dialButton and txtTitle, so each lookup
        // is scoped to its frame; searching getView() directly would find the same first match for
        // both.
        mFrameReverb = (FrameLayout) getView().findViewById(R.id.frameReverb);
        mDialReverb = (DialButton) mFrameReverb.findViewById(R.id.dialButton);
        ((TextView) mFrameReverb.findViewById(R.id.txtTitle)).setText(R.string.equalizer_title_reverb);
        mDialReverb.setOnProgressChangeListener(this);

        mFrameRoomLevel = (FrameLayout) getView().findViewById(R.id.frameRoomLevel);
        mDialRoomLevel = (DialButton) mFrameRoomLevel.findViewById(R.id.dialButton);
        ((TextView) mFrameRoomLevel.findViewById(R.id.txtTitle)).setText(R.string.equalizer_title_roomlevel);
        mDialRoomLevel.setOnProgressChangeListener(this);

        // Runs after both dials are found; a key that was never saved restores the dial to 0.
        initValues();
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Availability is checked again on every activation, so a tab that was inactive during a
        // status change still gets the current state.
        mDialReverb.setEnabled(isEnvironmentalReverbAvailable());
        mDialRoomLevel.setEnabled(isEnvironmentalReverbAvailable());
    }

    private void initValues() {
        mDialReverb.setProgress(mPreferences.getInt("equalizer_reverb_level", 0));
        mDialRoomLevel.setProgress(mPreferences.getInt("equalizer_reverb_roomlevel", 0));
    }

    @Override
    public void onDialProgressChanged(DialButton button, int progress) {
        SharedPreferences.Editor ed = mPreferences.edit();
        // Identifies which dial moved; a button that matches neither writes no key, but the edit
        // is still applied and the update still requested.
        if (button.equals(mDialReverb)) {
            ed.putInt("equalizer_reverb_level", progress);
        } else if (button.equals(mDialRoomLevel)) {
            ed.putInt("equalizer_reverb_roomlevel", progress);
        }
        SharedPreferencesCompat.apply(ed);

        // The application context is passed rather than the fragment's own.
        MusicUtils.updateEqualizerSettings(getContext().getApplicationContext());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.nortaria.android.fragment.base.FragmentEqualizerBase#onEqualizerStatusChanged(boolean)
     */
    @Override
    public void onEqualizerStatusChanged(boolean status) {
        super.onEqualizerStatusChanged(status);
        LogUtils.log("onEqualizerStatusChanged2:" + isActive());
        // Inactive tabs are skipped here and brought up to date by onBecomeActive.
        if (isActive()) {
            mDialReverb.setEnabled(isEnvironmentalReverbAvailable());
            mDialRoomLevel.setEnabled(isEnvironmentalReverbAvailable());
        }
    }
}
