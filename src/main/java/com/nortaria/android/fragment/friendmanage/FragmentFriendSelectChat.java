/*
 * Deprecated picker that closes itself and opens a chat with the chosen friend; sharing with
 * another app does nothing here.
 */
package com.nortaria.android.fragment.friendmanage;

import com.nortaria.android.models.Friend;
import com.nortaria.android.utils.NaviUtils;

@Deprecated
public class FragmentFriendSelectChat extends AbstractFragmentFriendSelect {
    @Override
    protected void onFriendSelected(Friend target) {
        getHomeActivity().closeTopContentFragment(false);
        NaviUtils.showChat(getHomeActivity(), target);
    }

    @Override
    public void onShareWithOtherApp() {

    }
}
