/*
 * Toolbar host for the settings screen: it sets the title, needs no login, and embeds a new
 * FragmentSetting as its content once the content view is created, returning -1 in place of its
 * own content layout.
 */
package com.nortaria.android.fragment.setting;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;

/**
 * Submenu.. Shows settings categories.
 *
 * 
 */
public class FragmentSettingToolbar extends ToolbarFragmentBase {

    /**
     * Returns a new instance on every call.
     */
    public static synchronized FragmentSettingToolbar newInstance() {
        return new FragmentSettingToolbar();
    }

    @Override
    protected int onGetContentLayout() {
        return -1;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_settings);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // A fresh FragmentSetting is created each time the content view is created.
        setContentFragment(new FragmentSetting());
    }
}
