/*
 * Searches users by keyword over HTTP and shows the results, parsed as UserNearbyListResponse, in
 * a dark list. Nothing loads on create. The options menu expands a SearchView at once. Submitting
 * a query stores it in mKeyword, collapses the view and calls refresh, whose request getParams
 * builds from that keyword.
 */
package com.nortaria.android.fragment.friendmanage;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.friendmanage.FriendManageSearchAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.response.UserNearbyListResponse;

public class FragmentFriendSearch extends HttpRecyclerViewFragmentBase<UserNearbyListResponse> {
    public static FragmentFriendSearch newInstance() {
        return new FragmentFriendSearch();
    }

    /**
     * Last submitted query; it is null until the first submit.
     */
    String mKeyword;
    /**
     * First item of the inflated search_view menu, kept so the submit listener can collapse it.
     */
    MenuItem mSearchMenuItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu, and with it the SearchView, would not be created.
        setHasOptionsMenu(true);
    }

    @Override
    protected Class<UserNearbyListResponse> getClassType() {
        return UserNearbyListResponse.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_friend_search);
    }

    @Override
    protected Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("keyword", mKeyword);
        return params;
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new FriendManageSearchAdapter(getContext());
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    protected boolean loadOnCreate() {
        return false;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_friends_search);
    }

    /**
     * Text for the empty view when a search returns no users.
     */
    @Override
    protected String emptyMessage() {
        return getString(R.string.msg_empty_search);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_view, menu);
        mSearchMenuItem = menu.getItem(0);

        MenuItem searchItem = menu.findItem(R.id.menu_search_view);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.hint_search_friends));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                MenuItemCompat.collapseActionView(mSearchMenuItem);
                mKeyword = query;
                refresh();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Expanded as soon as the menu is built, so typing can start right away.
        MenuItemCompat.expandActionView(mSearchMenuItem);

        super.onCreateOptionsMenu(menu, inflater);
    }
}
