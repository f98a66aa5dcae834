/*
 * Hosts two equalizer tabs, FragmentEqualizer at position 0 and FragmentEqualizerAdvanced at every
 * other position, plus an action-bar switch that turns the equalizer on or off. Toggling the
 * switch stores the state under "simple_eq_equalizer_enable" in the shared "musicbuddy"
 * preferences, tells every created tab through onEqualizerStatusChanged, and then asks MusicUtils
 * to re-apply the settings. If MusicUtils.getEqualizer() returns null, the switch is disabled and
 * no stored state is shown. Each activation logs a page view for "/equalizer".
 */
package com.nortaria.android.fragment.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.musicutils.SharedPreferencesCompat;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.FragmentEqualizerBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;
import com.nortaria.android.utils.CommonUtils;

public class FragmentEqualizerTab extends TabLayoutFragmentBase {

    /**
     * Factory method to generate a new instance of the fragment.
     */
    public static synchronized FragmentEqualizerTab newInstance() {
        FragmentEqualizerTab fragment = new FragmentEqualizerTab();
        return fragment;
    }

    private SharedPreferences mPreferences;
    private SwitchCompat mSwitchEqualizerEnable;

    /**
     * Required empty public constructor
     */
    public FragmentEqualizerTab() {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = getSupportActivity().getSharedPreferences("musicbuddy", 0);
        // Without this call onCreateOptionsMenu is never invoked and the switch never exists.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getSupportActivity(), "/equalizer");
    }


    @Override
    protected FragmentBase getTabFragment(int position) {
        // Any position other than 0 yields the advanced tab, so position 1 and any higher index
        // both give FragmentEqualizerAdvanced.
        return position == 0 ? FragmentEqualizer.newInstance() : FragmentEqualizerAdvanced.newInstance();
    }

    @Override
    protected int getTabFragmentPosition(Object object) {
        // Maps any object that is not a FragmentEqualizer to position 1.
        return object instanceof FragmentEqualizer ? 0 : 1;
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.tabs_equalizer);
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_equalizer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.switch_menu, menu);

        MenuItem toggleservice = menu.findItem(R.id.action_switch);
        // The switch_menu action view must contain a SwitchCompat with id switchForActionBar, or
        // the cast and the calls that follow fail.
        mSwitchEqualizerEnable = (SwitchCompat) toggleservice.getActionView().findViewById(R.id.switchForActionBar);
        Equalizer equalizer = MusicUtils.getEqualizer();
        if (equalizer != null) {
            mSwitchEqualizerEnable.setChecked(mPreferences.getBoolean("simple_eq_equalizer_enable", false));
        } else {
            mSwitchEqualizerEnable.setEnabled(false);
        }
        // The listener is attached after setChecked, so restoring the saved state does not rewrite
        // the preference or trigger an equalizer update.
        mSwitchEqualizerEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = mPreferences.edit();
                ed.putBoolean("simple_eq_equalizer_enable", isChecked);
                SharedPreferencesCompat.apply(ed);

                // Tabs are updated before the settings are re-applied, in the same callback.
                enableEqualizerView(isChecked);
                MusicUtils.updateEqualizerSettings(getContext().getApplicationContext());
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void enableEqualizerView(boolean status) {
        if (getViewPagerAdapter() != null) {
            // notify each created tab of the equalizer status change
            for (int i = 0; i < getViewPagerAdapter().getCount(); i++) {
                // The cast requires every page of the adapter to be a FragmentEqualizerBase;
                // getFragment can return null for a page that has not been created, and that page
                // is skipped.
                FragmentEqualizerBase tab = (FragmentEqualizerBase) getViewPagerAdapter().getFragment(i);
                if (tab != null) tab.onEqualizerStatusChanged(status);
            }
        }
    }


}
