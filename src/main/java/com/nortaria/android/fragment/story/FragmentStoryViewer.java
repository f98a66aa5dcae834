/*
 * Story viewer fragment that reports a content layout id of zero and needs no login.
 */
package com.nortaria.android.fragment.story;

import com.nortaria.android.fragment.base.FragmentBase;

public class FragmentStoryViewer extends FragmentBase {

    @Override
    protected int onGetContentLayout() {
        return 0;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
}
