/*
 * Shows the songs a user played recently as a light-themed list with no toolbar or floating
 * button, and no login is needed. newInstance puts the user id into the fragment arguments and
 * onCreate reads it back. The id is then posted as mem_idx to the recent-music URL, and the base
 * class turns the reply into UserRecentSongList for a UserRecentSongAdapter.
 */
package com.nortaria.android.fragment.userview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.userview.UserRecentSongAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.UserRecentSongList;

public class FragmentUserRecentSong extends HttpRecyclerViewFragmentBase<UserRecentSongList> {

    private long mUserId;

    private final static String PARAM_NAME = "userid";

    /**
     * The id is kept in arguments rather than a field alone, so the framework restores it when the
     * fragment is recreated.
     */
    public static synchronized FragmentUserRecentSong newInstance(long idx) {
        FragmentUserRecentSong fragment = new FragmentUserRecentSong();
        Bundle param = new Bundle();
        param.putLong(PARAM_NAME, idx);
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the id from the same "userid" key that newInstance wrote.
        mUserId = getArguments().getLong(PARAM_NAME);
    }

    @Override
    protected boolean useFabButton() {
        return false;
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
    protected Class getClassType() {
        return UserRecentSongList.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_user_recentmusic);
    }

    @Override
    protected Bundle getParams() {
        Bundle param = new Bundle();
        // The request key is mem_idx, not the argument key userid.
        param.putLong("mem_idx", mUserId);
        return param;
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.LIGHT;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter also receives the user id alongside the context.
        return new UserRecentSongAdapter(getContext(), mUserId);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_user_recent_songs);
    }

    /**
     * Only calls the base class; all list setup is left to it.
     */
    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
    }
}
