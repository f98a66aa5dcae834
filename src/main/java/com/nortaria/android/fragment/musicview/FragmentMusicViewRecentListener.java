/*
 * Lists the recent listeners of one music item in a light-themed list without a toolbar, loaded
 * over HTTP into a MusicRecentListenerList. The music id passes from newInstance through the
 * fragment arguments into mMusicId in onCreate. getParams then attaches it to the request made to
 * the URL from R.string.url_music_recent_listener.
 */
package com.nortaria.android.fragment.musicview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.musicview.MusicViewRecentListenerAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.music.MusicRecentListenerList;

public class FragmentMusicViewRecentListener extends HttpRecyclerViewFragmentBase<MusicRecentListenerList> {
    private long mMusicId;
    /**
     * Key inside the fragment arguments, not the "music_id" name sent to the server.
     */
    private static final String PARAM_NAME = "musicId";

    public static FragmentMusicViewRecentListener newInstance(long music_id) {
        FragmentMusicViewRecentListener fragment = new FragmentMusicViewRecentListener();
        Bundle args = new Bundle();
        args.putLong(PARAM_NAME, music_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the id newInstance stored; getLong gives 0 if the key is absent, and
        // getArguments() is null if the fragment was built without newInstance.
        mMusicId = getArguments().getLong(PARAM_NAME);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Class<MusicRecentListenerList> getClassType() {
        return MusicRecentListenerList.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_music_recent_listener);
    }

    @Override
    protected Bundle getParams() {
        Bundle mBundle = new Bundle();
        mBundle.putLong("music_id", mMusicId);

        return mBundle;
    }

    @Override
    protected Theme getTheme() {
        return Theme.LIGHT;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new MusicViewRecentListenerAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_musicview_recent_listener);
    }
}
