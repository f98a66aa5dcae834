/*
 * Shows the logged-in user's friend list, fetched over HTTP from the friend manage URL and parsed
 * as FriendListResponse, inside a tab with no toolbar of its own. A search menu item opens friend
 * search, and pull-down refresh reloads the list. A receiver for the friend-updated action
 * refreshes the list whenever that broadcast arrives.
 */
package com.nortaria.android.fragment.friendmanage;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.friendmanage.FriendManageListAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.response.FriendListResponse;
import com.nortaria.android.utils.NaviUtils;

public class FragmentFriendManageList extends HttpRecyclerViewFragmentBase<FriendListResponse> {
    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles only the search item, which opens friend search with the context cast to
     * HomeActivity. Every other item goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.menu_search:
                NaviUtils.showFriendSearch((HomeActivity) getContext());
                processed = true;
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected boolean displayEmptyView() {
        return false;
    }

    @Override
    protected Class<FriendListResponse> getClassType() {
        return FriendListResponse.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_friend_manage_list);
    }

    /**
     * The request is sent with no query parameters.
     */
    @Override
    protected Bundle getParams() {
        return null;
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new FriendManageListAdapter(getContext());
    }

    @Override
    protected boolean usePullDownRefresh() {
        return true;
    }

    /**
     * Registers for the friend-updated action when the fragment becomes inactive, after the
     * superclass has done its own work.
     */
    @Override
    protected void onBecomeInActive() {
        super.onBecomeInActive();
        setBroadcastReceiver(new String[] {"com.nortaria.android.friend.updated"});
    }

    /**
     * Any received action reloads the whole list, whatever action or data arrived.
     */
    @Override
    protected void onBroadcastReceived(String action, Bundle data) {
        super.onBroadcastReceived(action, data);
        refresh();
    }
}
