/*
 * Builds an equalizer screen with one vertical seek bar per band, a preset spinner and two dials,
 * and persists their values in the "musicbuddy" shared preferences. initValues reads the band
 * count and level range from the Equalizer given by MusicUtils, inflates a row per band, restores
 * saved values and wires listeners. When no equalizer is available, disabled placeholder bars are
 * shown instead. A bar's progress maps to a level by adding the minimum level. Moving a bar by
 * hand while a system preset is selected switches the spinner back to the user entry at position
 * 0. Controls are enabled only while the fragment is active and the equalizer is both available
 * and enabled.
 */
package com.nortaria.android.fragment.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.musicutils.SharedPreferencesCompat;
import com.nortaria.android.fragment.base.FragmentEqualizerBase;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.DialButton;
import com.nortaria.android.widget.VerticalSeekBar;

import java.util.ArrayList;

public class FragmentEqualizer extends FragmentEqualizerBase
        implements SeekBar.OnSeekBarChangeListener, DialButton.OnDialProgressChangeListener {

    AppCompatSpinner mPresetSpinner;
    LinearLayout mViewGroupBands;

    /**
     * Spinner position: 0 is the user entry, and position n > 0 is stored as preset n - 1, so a
     * stored -1 means the user entry.
     */
    short mCurrentPreset;

    FrameLayout mFrameBass;
    DialButton mDialBass;
    FrameLayout mFrameVirtualizer;
    DialButton mDialVirtualizer;

    SharedPreferences mPreferences;

    public static synchronized FragmentEqualizer newInstance() {
        FragmentEqualizer fragment = new FragmentEqualizer();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate so the preferences exist before initValues runs from
        // onContentViewCreated; mode 0 is Context.MODE_PRIVATE.
        mPreferences = getSupportActivity().getSharedPreferences("musicbuddy", 0);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_equalizer;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Reapplies the enabled state, because updateViewEnabledOrNot does nothing while the
        // fragment is inactive.
        updateViewEnabledOrNot();
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mViewGroupBands = (LinearLayout) getView().findViewById(R.id.viewGroupBands);
        mPresetSpinner = (AppCompatSpinner) getView().findViewById(R.id.simple_eq_preset);

        mFrameBass = (FrameLayout) getView().findViewById(R.id.frameBass);
        mDialBass = (DialButton) mFrameBass.findViewById(R.id.dialButton);
        mDialBass.setOnProgressChangeListener(this);
        mFrameVirtualizer = (FrameLayout) getView().findViewById(R.id.frameVirtualizer);
        mDialVirtualizer = (DialButton) mFrameVirtualizer.findViewById(R.id.dialButton);
        mDialVirtualizer.setOnProgressChangeListener(this);

        ((TextView)mFrameBass.findViewById(R.id.txtTitle)).setText(R.string.simple_eq_bass);
        ((TextView)mFrameVirtualizer.findViewById(R.id.txtTitle)).setText(R.string.simple_eq_virtualizer);

        initValues();
    }

    @Override
    public void onEqualizerStatusChanged(boolean isEnabled) {
        super.onEqualizerStatusChanged(isEnabled);
        LogUtils.log("onEqualizerStatusChanged1:" + isActive());
        updateViewEnabledOrNot();
    }

    /**
     * The fragment-level SeekBar callbacks do nothing; each band bar gets its own anonymous
     * listener in initValues.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void initValues() {

        if (!isEqualizerAvailable()) {
            setupDummyBands();
        } else {
            try {

                Equalizer equalizer = MusicUtils.getEqualizer();

                final short bands;
                // Caps the bands at MusicUtils.MAX_BANDS_COUNT, so devices with more bands show
                // and control only the first ones.
                if (equalizer.getNumberOfBands() <= MusicUtils.MAX_BANDS_COUNT) {
                    bands = equalizer.getNumberOfBands();
                } else {
                    bands = MusicUtils.MAX_BANDS_COUNT;
                }
                // Get the min and max band levels
                final short minLevel = equalizer.getBandLevelRange()[0];
                final short maxLevel = equalizer.getBandLevelRange()[1];

                ((TextView)getView().findViewById(R.id.txtLevel1)).setText(maxLevel / 100 + " dB");
                ((TextView)getView().findViewById(R.id.txtLevel2)).setText("0 dB");
                ((TextView)getView().findViewById(R.id.txtLevel3)).setText(minLevel / 100 + " dB");

                for (short i = 0; i < bands; i++) {

                    final short band = i;
                    // Inflating with a parent attaches the row to mViewGroupBands. The row is then
                    // read back as child i, which holds only if the group starts empty, so that
                    // child i is band i.
                    View.inflate(getContext(), R.layout.row_equalizer_band, mViewGroupBands);
                    LinearLayout root = (LinearLayout) mViewGroupBands.getChildAt(i);
                    VerticalSeekBar seekBar = (VerticalSeekBar) root.getChildAt(0);
                    TextView txt = (TextView) root.getChildAt(1);

                    //frequency header for each seekBar
                    int centerFreq = equalizer.getCenterFreq(band);
                    if (centerFreq < 1000000) {
                        txt.setText(centerFreq / 1000 + "Hz");
                    } else {
                        txt.setText(centerFreq / 1000000 + "kHz");
                    }

                    //set the maximum value for each seekBar
                    seekBar.setMax(maxLevel - minLevel);

                    //restore the last recorded value respectively for each seekBar
                    int savedProgress = mPreferences.getInt("simple_eq_seekbars" + String.valueOf(band), seekBar.getMax() / 2);
                    seekBar.setProgress(savedProgress);
                    seekBar.setTag(band + "");
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Only touch changes are handled, so the setProgress calls in
                            // initValues and updateBand neither write preferences nor switch
                            // presets.
                            if (fromUser) {
                                if (progress < 0) {
                                    progress = 0;
                                }
                                if (progress > seekBar.getMax()) {
                                    progress = seekBar.getMax();
                                }
                                // Converts progress to a level; with minLevel -1500, progress 2000
                                // gives 500 millibels.
                                int progressHigh = minLevel + progress;

                                SharedPreferences.Editor ed = mPreferences.edit();
                                Equalizer equalizer = MusicUtils.getEqualizer();
                                if (equalizer != null) {
                                    try {

                                        LogUtils.log("equalizer:level:" + progressHigh);
                                        equalizer.setBandLevel(band, (short) (progressHigh));

                                    } catch (UnsupportedOperationException e) {
                                        e.printStackTrace();
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Editing a bar under a system preset first saves every bar's
                                // current progress as the user values, then stores preset -1 and
                                // selects the user entry.
                                if (mPresetSpinner.getSelectedItemPosition() != 0) {
                                    //If User changes settings manually, then save current settings as User Presets.
                                    saveCurrentUserPreset();
                                    mCurrentPreset = 0;
                                    ed.putInt("simple_eq_preset", mCurrentPreset - 1);
                                    mPresetSpinner.setSelection(0);
                                }
                                ed.putInt("simple_eq_seekbars" + String.valueOf(band), progress);
                                SharedPreferencesCompat.apply(ed);
                            }

                        }
                    });
                }

                //eq_bass_boost
                //restore the last recorded value
                int savedBassBoostProgress = mPreferences.getInt("simple_eq_bboost", 0);
                mDialBass.setProgress(savedBassBoostProgress);


                //eq_surround
                //restore the last recorded value
                int savedSurroundProgress = mPreferences.getInt("eq_surround", 0);
                mDialVirtualizer.setProgress(savedSurroundProgress);

                //Spinner stuff for presets
                mCurrentPreset = (short) (mPreferences.getInt("simple_eq_preset", -1) + 1);


                ArrayList<String> presetNames = MusicUtils.getEqualizerPresets();
                // Inserting the user entry at index 0 shifts each system preset k to position k +
                // 1, which is what the +1/-1 mapping relies on.
                presetNames.add(0, getString(R.string.equalizer_preset_user));
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, presetNames);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mPresetSpinner.setAdapter(spinnerAdapter);
                mPresetSpinner.setSelection(mCurrentPreset);
                mPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        // Stores position - 1, so the user entry is saved as -1 and position 3 as
                        // preset 2.
                        mCurrentPreset = (short) i;
                        SharedPreferences.Editor ed = mPreferences.edit();
                        ed.putInt("simple_eq_preset", mCurrentPreset - 1);
                        SharedPreferencesCompat.apply(ed);
                        // Only system presets are pushed to the equalizer here; for the user entry
                        // updateBand reloads the saved bars and applies their levels.
                        if (mCurrentPreset > 0) {
                            MusicUtils.updateEqualizerSettings(getContext().getApplicationContext());
                        }
                        updateBand();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            } catch (Exception e) {
                // Any failure while building the controls shows a toast and closes the top content
                // fragment. The cast requires the host activity to be a HomeActivity.
                LogUtils.log("Equalizer error:" + e.getLocalizedMessage());
                Toast.makeText(getContext(), "Unknown error", Toast.LENGTH_SHORT).show();
                ((HomeActivity) getActivity()).closeTopContentFragment();
            }
        }
    }

    /**
     * Draws MusicUtils.MAX_BANDS_COUNT disabled bars, each with range 2 and progress 1 (centered).
     * The labels come from fixed milliHertz values, so the count must not exceed the five entries
     * in mFreq.
     */
    private void setupDummyBands() {
        final short bands;

        bands = MusicUtils.MAX_BANDS_COUNT;

        int[] mFreq = new int[]{60000, 230000, 910000, 3000000, 14000000};


        for (short i = 0; i < bands; i++) {

            final short band = i;
            View.inflate(getContext(), R.layout.row_equalizer_band, mViewGroupBands);
            LinearLayout root = (LinearLayout) mViewGroupBands.getChildAt(i);
            VerticalSeekBar seekBar = (VerticalSeekBar) root.getChildAt(0);
            TextView txt = (TextView) root.getChildAt(1);

            //frequency header for each seekBar
            int centerFreq = mFreq[i];
            if (centerFreq < 1000000) {
                txt.setText(centerFreq / 1000 + "Hz");
            } else {
                txt.setText(centerFreq / 1000000 + "kHz");
            }

            //set the maximum value for each seekBar
            seekBar.setMax(2);

            int savedProgress = 1;
            seekBar.setProgress(savedProgress);
            seekBar.setTag(band + "");
            seekBar.setEnabled(false);

        }

        // Applies the enabled state right away, because these bars are never attached to a live
        // equalizer.
        updateViewEnabledOrNot();
    }

    /**
     * Copies each visible bar's progress into its per-band key and writes nothing when there is no
     * equalizer. The band cap matches initValues, so row i is band i.
     */
    private void saveCurrentUserPreset() {


        Equalizer equalizer = MusicUtils.getEqualizer();
        if (equalizer == null) return;

        final short bands;
        if (equalizer.getNumberOfBands() <= MusicUtils.MAX_BANDS_COUNT) {
            bands = equalizer.getNumberOfBands();
        } else {
            bands = MusicUtils.MAX_BANDS_COUNT;
        }

        SharedPreferences.Editor ed = mPreferences.edit();

        for (short i = 0; i < bands; i++) {
            final short band = i;
            LinearLayout root = (LinearLayout) mViewGroupBands.getChildAt(i);
            VerticalSeekBar seekBar = (VerticalSeekBar) root.getChildAt(0);
            ed.putInt("simple_eq_seekbars" + String.valueOf(band), seekBar.getProgress());
        }
        SharedPreferencesCompat.apply(ed);
    }

    /**
     * With the user entry selected, restores each bar from preferences and pushes that level to
     * the equalizer. With a system preset selected, moves each bar to the equalizer's current
     * level; for example, level 300 with minLevel -1500 gives progress 1800. Runtime errors from
     * the equalizer are printed and the remaining bands are skipped.
     */
    private void updateBand() {

        try {
            Equalizer equalizer = MusicUtils.getEqualizer();
            if (equalizer == null) return;

            final short bands;
            if (equalizer.getNumberOfBands() <= MusicUtils.MAX_BANDS_COUNT) {
                bands = equalizer.getNumberOfBands();
            } else {
                bands = MusicUtils.MAX_BANDS_COUNT;
            }

            short minLevel = equalizer.getBandLevelRange()[0];

            for (short i = 0; i < bands; i++) {
                final short band = i;
                LinearLayout root = (LinearLayout) mViewGroupBands.getChildAt(i);
                VerticalSeekBar seekBar = (VerticalSeekBar) root.getChildAt(0);

                if (mPresetSpinner.getSelectedItemPosition() == 0) {
                    //restore the last recorded value respectively for each seekBar
                    int savedProgress = mPreferences.getInt("simple_eq_seekbars" + String.valueOf(band), seekBar.getMax() / 2);
                    seekBar.setProgress(savedProgress);
                    equalizer.setBandLevel(band, (short) (minLevel + savedProgress));
                } else {
                    //restore the recorded value respectively for each seekBar
                    seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree recursively and sets the flag on every container and every leaf, so
     * nested controls in each band row follow the parent.
     */
    private static void disableViewGroup(ViewGroup layout, boolean isEnable) {
        layout.setEnabled(isEnable);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableViewGroup((ViewGroup) child, isEnable);
            } else {
                child.setEnabled(isEnable);
            }
        }
    }

    private void updateViewEnabledOrNot() {
        if (isActive()) {
            // Both checks must pass; an available but switched-off equalizer still leaves the
            // controls disabled.
            boolean isEnable = isEqualizerAvailable() && isEqualizerEnabled();

            disableViewGroup(mViewGroupBands, isEnable);
            mPresetSpinner.setEnabled(isEnable);
            mDialBass.setEnabled(isEnable);
            mDialVirtualizer.setEnabled(isEnable);
        }
    }

    @Override
    public void onDialProgressChanged(DialButton btn, int progress) {

        // The bass dial writes its value; the surround dial writes its value plus an enabled flag
        // that is true for progress above 0. Either way the editor is applied before
        // MusicUtils.updateEqualizerSettings is called.
        SharedPreferences.Editor ed = mPreferences.edit();
        if(btn.equals(mDialBass)) {
            ed.putInt("simple_eq_bboost", progress);
        }else if(btn.equals(mDialVirtualizer)) {

            ed.putInt("eq_surround", progress);
            ed.putBoolean("eq_surround_enable", progress > 0);
        }
        SharedPreferencesCompat.apply(ed);


        MusicUtils.updateEqualizerSettings(getContext().getApplicationContext());
    }
}
