/*
 * Shows one user's favorite songs as a light-themed list with no toolbar or floating button, and
 * no login is needed. The user id given to newInstance is stored in the fragment arguments, read
 * back in onCreate and sent as mem_idx to the favorite-list URL. HttpRecyclerViewFragmentBase
 * parses the reply as UserFavoriteSongList and fills a UserFavoriteSongsAdapter.
 */
package com.nortaria.android.fragment.userview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.userview.UserFavoriteSongsAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.UserFavoriteSongList;

public class FragmentUserFavoriteSongs extends HttpRecyclerViewFragmentBase<UserFavoriteSongList> {

    private long mUserId;

    private final static String PARAM_NAME = "userid";

    /**
     * Fragment arguments are kept by the framework when the fragment is recreated, so the id
     * survives without any extra saving.
     */
    public static synchronized FragmentUserFavoriteSongs newInstance(long idx) {
        FragmentUserFavoriteSongs fragment = new FragmentUserFavoriteSongs();
        Bundle param = new Bundle();
        param.putLong(PARAM_NAME, idx);
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the id that newInstance stored under the "userid" key.
        mUserId = getArguments().getLong(PARAM_NAME);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected boolean useFabButton() {
        return false;
    }

    @Override
    protected Class<UserFavoriteSongList> getClassType() {
        return UserFavoriteSongList.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_music_favorite_list);
    }

    @Override
    protected Bundle getParams() {
        Bundle param = new Bundle();
        // The server expects the key mem_idx, not the argument key userid.
        param.putLong("mem_idx", mUserId);
        return param;
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.LIGHT;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter is also given the user id whose songs it shows.
        return new UserFavoriteSongsAdapter(getContext(), mUserId);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_user_favorite_songs);
    }

}
