/*
 * Hosts friend management as tabs. Each tab's fragment is created by its position, and the tab
 * titles come from a string array resource.
 */
package com.nortaria.android.fragment.friendmanage;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;

public class FragmentFriendManage extends TabLayoutFragmentBase {

    public synchronized static FragmentFriendManage newInstance() {
        FragmentFriendManage fragment = new FragmentFriendManage();
        return fragment;
    }

    @Override
    protected FragmentBase getTabFragment(int position) {
        // Position 0 is the friend list and 1 is nearby users. Position 2, and any other value,
        // falls to the contacts list, so the tab_friend_manage title order has to follow this
        // order.
        switch (position) {
            case 0:
                return new FragmentFriendManageList();
            case 1:
                return new FragmentFriendManageNearby();
            case 2:
            default:
                return new FragmentFriendManageContactsList();
        }
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_friends_manage);
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.tab_friend_manage);
    }
}
