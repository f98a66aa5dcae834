/*
 * Shows and edits audio effect settings for music playback: up to five equalizer bands, a preset
 * chooser, bass boost and surround. onCreate binds the widgets and calls initValues. initValues
 * builds one vertical bar per band from the shared Equalizer returned by MusicUtils, or disabled
 * placeholder bars when there is none. Every change is written to the "musicbuddy" preferences.
 * Band bars also set the Equalizer directly, while the other controls call
 * MusicUtils.updateEqualizerSettings after saving. Band bars and their preference keys share one
 * scale: progress is the band level minus the engine's minimum level.
 */
package com.nortaria.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.musicutils.SharedPreferencesCompat;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.VerticalSeekBar;

import java.util.ArrayList;

public class EqualizerActivity extends SubActivityBase implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	SeekBar mSeekBarBassBoost;
	CheckBox mChkBassBoostEnable;
	AppCompatSpinner mPresetSpinner;
	/**
	 * Spinner position of the chosen preset: 0 is the user entry and n is engine preset n-1, so
	 * the stored "simple_eq_preset" value is this minus one and -1 means user.
	 */
	short mCurrentPreset;
	CheckBox mChkEqualizerEnable;
	LinearLayout mViewGroupBands;

	SharedPreferences mPreferences;

	SeekBar mSeekBarSurround;
	CheckBox mChkSurroundEnable;

    /**
     * Filled by checkEffectSupport from the device's effect list; each flag stays false unless the
     * matching effect type is reported.
     */
    boolean hasEQ = false;
    boolean hasBassBoost = false;
    boolean hasVirtualizer = false;
    boolean hasEnvReverb = false;
    boolean hasPresetReverb = false;

    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CommonUtils.setLogPageView(this, "/equalizer");

        // Runs before the layout is set, since it only queries the platform and sets the has*
        // flags.
        checkEffectSupport();

		// Layout setting.
		setContentView(R.layout.activity_equalizer);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mPreferences = getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
		mViewGroupBands = (LinearLayout) findViewById(R.id.viewGroupBands);

		// Preset Spinner
		mPresetSpinner = (AppCompatSpinner) findViewById(R.id.simple_eq_preset);

		mSeekBarBassBoost = (SeekBar) findViewById(R.id.simple_eq_bassboost);
		mSeekBarBassBoost.setOnSeekBarChangeListener(this);
		mChkBassBoostEnable = (CheckBox) findViewById(R.id.simple_eq_bass);
		mChkBassBoostEnable.setOnCheckedChangeListener(this);
		mChkEqualizerEnable = (CheckBox) findViewById(R.id.simple_eq_equalizer);
		mChkEqualizerEnable.setOnCheckedChangeListener(this);

		mSeekBarSurround = (SeekBar) findViewById(R.id.seekbar_surround);
		mSeekBarSurround.setOnSeekBarChangeListener(this);
		mChkSurroundEnable = (CheckBox) findViewById(R.id.chk_surround_enable);
		mChkSurroundEnable.setOnCheckedChangeListener(this);

		// Listeners are attached above, before initValues restores saved values. A restored
		// checkbox or bar that differs from its default therefore fires onCheckedChanged or
		// onProgressChanged, which writes the same value back and pushes settings to the engine.
		initValues();
	}

	/**
	 * initialize the views
	 */
	private void initValues() {
        // Without an equalizer engine, show disabled placeholder bands.
		Equalizer mEqualizer = MusicUtils.getEqualizer();
        if (mEqualizer == null) {
            setupDummyBands();
            return;
        }

		// get number of bands via equalizer engine
		short bands = (mEqualizer.getNumberOfBands() > 5 ? 5 : mEqualizer.getNumberOfBands());

		// Band levels are in millibels, so the labels divide by 100: a range of -1500..1500 shows
		// "15 dB" at the top and "-15 dB" at the bottom.
		final short minEQLevel = mEqualizer.getBandLevelRange()[0];
		final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

		/*
		 * Manage detail views.
		 */
		((TextView) findViewById(R.id.txtLevel1)).setText((maxEQLevel / 100) + " dB");
		((TextView) findViewById(R.id.txtLevel2)).setText("0 dB");
		((TextView) findViewById(R.id.txtLevel3)).setText((minEQLevel / 100) + " dB");

		// Only the first min(bands, 5) bands get a bar. Child index i equals the band index
		// because each row is appended to mViewGroupBands in order, which relies on the group
		// starting empty.
		for (short i = 0; i < bands; i++) {
			final short band = i;

			// Inflate a default view.
			View.inflate(this, R.layout.row_equalizer_band, mViewGroupBands);
			LinearLayout ll = (LinearLayout) mViewGroupBands.getChildAt(i);
			final VerticalSeekBar seekbarBand = (VerticalSeekBar) ll.getChildAt(0);
			final TextView txtBand = (TextView) ll.getChildAt(1);

			// Set text by frequency.
			int freq = mEqualizer.getCenterFreq(band);
			// Center frequencies come in milliHertz: 230000 gives "230Hz", while 3000000 is at
			// least 1000 Hz and gives "3kHz". Integer division means 3500000 would also show
			// "3kHz".
			if (freq < 1000000) {
				txtBand.setText(freq / 1000 + "Hz");
			} else {
				txtBand.setText(freq / 1000000 + "kHz");
			}

			// Set max value.
			seekbarBand.setMax(maxEQLevel - minEQLevel);

			// Set current band level.
			int gainHere = mPreferences.getInt("simple_eq_seekbars" + String.valueOf(band), mEqualizer.getBandLevel(band) - minEQLevel);
			// Bar range 0..max-min makes progress the offset from the minimum level; with
			// -1500..1500 the max is 3000 and a 0 mB band sits at 1500. A saved user value wins
			// over the engine's current level.
			seekbarBand.setProgress(gainHere);

			// Set event to the progress bar.
			seekbarBand.setTag("" + band);
			seekbarBand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean byTouch) {
					// Only touch changes are applied; setProgress calls from updateBand or
					// applyUserBands report byTouch false, so they neither write back nor switch
					// the preset.
					if (byTouch) {
						SharedPreferences.Editor ed = mPreferences.edit();

						Equalizer mEqualizer = MusicUtils.getEqualizer();
						if (mEqualizer != null) {
							// Progress is turned back into an engine level: progress 1800 with a
							// minimum of -1500 sets 300 mB.
							mEqualizer.setBandLevel(band, (short) (minEQLevel + progress));
						}
						// Dragging a bar while an engine preset is shown switches the selection to
						// the user entry. Every bar is saved first so that the user entry holds
						// the levels now on screen.
						if (mPresetSpinner.getSelectedItemPosition() != 0) {
							// Now custom.
							// Save the current settings.
							saveCurrentUserPreset();

							// Set property.
							mCurrentPreset = 0;
							// -1 is the stored form of the user entry at position 0.
							ed.putInt("simple_eq_preset", mCurrentPreset - 1);
							mPresetSpinner.setSelection(0);
						}

						// Stored as progress, not as a level, matching the default used when the
						// bars are rebuilt.
						ed.putInt("simple_eq_seekbars" + String.valueOf(band), progress);
						SharedPreferencesCompat.apply(ed);
					}
				}
			});
		}

		// set values of bass boost
		mSeekBarBassBoost.setProgress(mPreferences.getInt("simple_eq_bboost", 0));
		mChkBassBoostEnable.setChecked(mPreferences.getBoolean("simple_eq_boost_enable", false));

		// set values of surround
		mSeekBarSurround.setProgress(mPreferences.getInt("eq_surround", 0));
		mChkSurroundEnable.setChecked(mPreferences.getBoolean("eq_surround_enable", false));

		// Set values of equalizer.
		mChkEqualizerEnable.setChecked(mPreferences.getBoolean("simple_eq_equalizer_enable", false));
		// set spinner for Presets
		mCurrentPreset = (short) (mPreferences.getInt("simple_eq_preset", -1) + 1);
		// Position 0 is the user entry inserted ahead of the engine's preset names, which is why
		// stored preset values are offset by one.
		ArrayList<String> existingPresets = MusicUtils.getEqualizerPresets();
		existingPresets.add(0, getString(R.string.equalizer_preset_user));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, existingPresets);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPresetSpinner.setAdapter(spinnerAdapter);
		
		// The saved selection is set before the item listener is attached.
		mPresetSpinner.setSelection(mCurrentPreset);
		mPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Event when selecting preset.
				mCurrentPreset = (short) position;

				SharedPreferences.Editor ed = mPreferences.edit();
				ed.putInt("simple_eq_preset", mCurrentPreset - 1);
				SharedPreferencesCompat.apply(ed);

				// Choosing the user entry applies the saved user levels and shows them. Engine
				// presets reload the bars from the engine.
				if (mCurrentPreset > 0) {
					// The new preset index is saved before MusicUtils.updateEqualizerSettings
					// runs; updateBand then reloads the bars from the engine's current levels.
					MusicUtils.updateEqualizerSettings(getApplicationContext());
					updateBand();
				} else {
					applyUserBands();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// enable custom settings
		enableEqualizer(mChkEqualizerEnable.isChecked());
	}

    /**
     * Builds five disabled bars at fixed frequencies, labelled like real bands (60000 shows
     * "60Hz", 14000000 shows "14kHz"). It also disables the effect checkboxes and bars so nothing
     * can be changed without an engine.
     */
    private void setupDummyBands() {
        int freqs[] = new int[] {60000, 230000, 910000, 3000000, 14000000};
        for (short i = 0; i < freqs.length; i++) {
            final short band = i;

            // Inflate a default view.
            View.inflate(this, R.layout.row_equalizer_band, mViewGroupBands);
            LinearLayout ll = (LinearLayout) mViewGroupBands.getChildAt(i);
            final VerticalSeekBar seekbarBand = (VerticalSeekBar) ll.getChildAt(0);
            final TextView txtBand = (TextView) ll.getChildAt(1);

            // Set text by frequency.
            int freq = freqs[i];
            if (freq < 1000000) {
                txtBand.setText(freq / 1000 + "Hz");
            } else {
                txtBand.setText(freq / 1000000 + "kHz");
            }

            // Set max value.
            seekbarBand.setMax(2);

            // Set current band level.
            int gainHere = 1;
            // Max 2 with progress 1 puts each placeholder thumb in the middle, level with the 0 dB
            // label.
            seekbarBand.setProgress(gainHere);

            // Set event to the progress bar.
            seekbarBand.setTag("" + band);
            seekbarBand.setEnabled(false);
        }

        // Disable views.
        mChkEqualizerEnable.setEnabled(false);
        mChkBassBoostEnable.setEnabled(false);
        mSeekBarBassBoost.setEnabled(false);
        mChkSurroundEnable.setEnabled(false);
        mSeekBarSurround.setEnabled(false);
    }

	/**
	 * Save current values.
	 */
	private void saveCurrentUserPreset() {
		// Copies the progress of each shown bar into the per-band keys in one batch; nothing is
		// saved without an engine.
		Equalizer mEqualizer = MusicUtils.getEqualizer();
		if (mEqualizer != null) {
			// get number of bands via equalizer engine
			short bands = (mEqualizer.getNumberOfBands() > 5 ? 5 : mEqualizer.getNumberOfBands());
			final short minEQLevel = mEqualizer.getBandLevelRange()[0];

			SharedPreferences.Editor ed = mPreferences.edit();
			for (short i = 0; i < bands; i++) {
				final short band = i;
				LinearLayout ll = (LinearLayout) mViewGroupBands.getChildAt(i);
				VerticalSeekBar seekbarBand = (VerticalSeekBar) ll.getChildAt(0);
				// Save values
				ed.putInt("simple_eq_seekbars" + String.valueOf(band), seekbarBand.getProgress());
			}
			SharedPreferencesCompat.apply(ed);
		}
	}

	/**
	 * Applies the saved user band levels to the engine and the bars.
	 */
	private void applyUserBands() {
		// For each shown band, takes the saved progress, or the engine's current offset when none
		// is saved. It sets the engine level to minimum plus that value and moves the bar to
		// match.
		Equalizer mEqualizer = MusicUtils.getEqualizer();
		if (mEqualizer != null) {
			short bands = (mEqualizer.getNumberOfBands() > 5 ? 5 : mEqualizer.getNumberOfBands());
			final short minEQLevel = mEqualizer.getBandLevelRange()[0];
			for (short i = 0; i < bands; i++) {
				LinearLayout ll = (LinearLayout) mViewGroupBands.getChildAt(i);
				VerticalSeekBar seekbarBand = (VerticalSeekBar) ll.getChildAt(0);
				int gain = mPreferences.getInt("simple_eq_seekbars" + String.valueOf(i), mEqualizer.getBandLevel(i) - minEQLevel);
				mEqualizer.setBandLevel(i, (short) (minEQLevel + gain));
				seekbarBand.setProgress(gain);
			}
		}
	}

	/*
	 * Update detailed views.
	 */
	private void updateBand() {
		// Moves each bar to the engine's current level offset; nothing is written to preferences.
		Equalizer mEqualizer = MusicUtils.getEqualizer();
		if (mEqualizer != null) {
			// get number of bands via equalizer engine
			short bands = (mEqualizer.getNumberOfBands() > 5 ? 5 : mEqualizer.getNumberOfBands());
			final short minEQLevel = mEqualizer.getBandLevelRange()[0];
			for (short i = 0; i < bands; i++) {
				final short band = i;
				LinearLayout ll = (LinearLayout) mViewGroupBands.getChildAt(i);
				VerticalSeekBar seekbarBand = (VerticalSeekBar) ll.getChildAt(0);

				// Update values
				seekbarBand.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
			}
		}
	}

	/**
	 * Sets the enabled state on the group and, recursively, on every descendant view, so band
	 * rows, bars and labels all follow.
	 */
	private static void disableViewGroup(ViewGroup layout, boolean enable) {
		layout.setEnabled(enable);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				disableViewGroup((ViewGroup) child, enable);
			} else {
				child.setEnabled(enable);
			}
		}
	}

	/**
	 * Without an engine everything here is disabled regardless of the request. Bass and surround
	 * bars are enabled only when their own checkbox is also ticked. The equalizer checkbox itself
	 * is left alone so it can be turned back on.
	 */
	private void enableEqualizer(boolean enable) {
		Equalizer mEqualizer = MusicUtils.getEqualizer();
		if (mEqualizer == null) {
			enable = false;
		}
		disableViewGroup(mViewGroupBands, enable);
		mChkBassBoostEnable.setEnabled(enable);
		mSeekBarBassBoost.setEnabled(enable && mChkBassBoostEnable.isChecked());

		mPresetSpinner.setEnabled(enable);

		mChkSurroundEnable.setEnabled(enable);
		mSeekBarSurround.setEnabled(enable && mChkSurroundEnable.isChecked());
	}

	/**
	 * Shared by the bass boost and surround bars; band bars have their own listener. It saves and
	 * pushes settings on every change, including setProgress calls from initValues, not only on
	 * touch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		SharedPreferences.Editor ed = mPreferences.edit();
		if (seekBar.equals(mSeekBarBassBoost)) {
			ed.putInt("simple_eq_bboost", progress);
		} else if (seekBar.equals(mSeekBarSurround)) {
			LogUtils.log("" + progress);
			ed.putInt("eq_surround", progress);
		}

		SharedPreferencesCompat.apply(ed);
		MusicUtils.updateEqualizerSettings(getApplicationContext());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton bView, boolean isChecked) {
		// Save the enabled state of the toggled effect.
		SharedPreferences.Editor ed = mPreferences.edit();
		// Bass and surround toggles enable their own bar directly. The equalizer toggle goes
		// through enableEqualizer, which covers the bands, the preset spinner and the other
		// effects.
		if (bView.equals(mChkBassBoostEnable)) {
			ed.putBoolean("simple_eq_boost_enable", isChecked);
			mSeekBarBassBoost.setEnabled(isChecked);
		} else if (bView.equals(mChkSurroundEnable)) {
			ed.putBoolean("eq_surround_enable", isChecked);
			mSeekBarSurround.setEnabled(isChecked);
		} else if (bView.equals(mChkEqualizerEnable)) {
			ed.putBoolean("simple_eq_equalizer_enable", isChecked);
			enableEqualizer(isChecked);
		}

		SharedPreferencesCompat.apply(ed);
		// Settings are pushed after the preference apply, whichever checkbox changed.
		MusicUtils.updateEqualizerSettings(getApplicationContext());
	}

    /**
     * Flags are only ever set to true here. Below API 18 they keep their false
     * defaults.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkEffectSupport() {
        // Check which audio effects the device supports
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // queryEffects needs API 18, hence the version check; each descriptor's type UUID is
            // matched against the standard effect types.
            AudioEffect.Descriptor[] desc = AudioEffect.queryEffects();
            for (int i = 0; i < desc.length; i++) {
                if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    hasEQ = true;
                } else if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    hasBassBoost = true;
                } else if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    hasVirtualizer = true;
                } else if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_ENV_REVERB)) {
                    hasEnvReverb = true;
                } else if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    hasPresetReverb = true;
                }
            }
            LogUtils.log(hasEnvReverb + "hasEnvReverb");
        }
    }
}
