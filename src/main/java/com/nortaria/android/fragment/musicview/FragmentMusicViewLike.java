/*
 * Shows who liked one music item as a light-themed list without its own toolbar, loaded over HTTP
 * into a MusicLikeList, and it returns false from isNeedLogin. newInstance stores the id under
 * "musicId" in the arguments, and onCreate reads it into mMusicId. getParams then sends it as
 * "music_id" to the URL taken from the string resource.
 */
package com.nortaria.android.fragment.musicview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.musicview.MusicViewLikeAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.music.MusicLikeList;

public class FragmentMusicViewLike extends HttpRecyclerViewFragmentBase<MusicLikeList> {
    private long mMusicId;
    private static final String PARAM_NAME = "musicId";

    public static FragmentMusicViewLike newInstance(long music_id) {
        FragmentMusicViewLike fragment = new FragmentMusicViewLike();
        Bundle args = new Bundle();
        args.putLong(PARAM_NAME, music_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after construction through newInstance; getLong yields 0 when the key is
        // missing.
        mMusicId = getArguments().getLong(PARAM_NAME);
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
    protected Class<MusicLikeList> getClassType() {
        return MusicLikeList.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_music_like_list);
    }

    @Override
    protected Bundle getParams() {
        Bundle mBundle = new Bundle();
        // Parameter name sent with the request, separate from the argument key PARAM_NAME.
        mBundle.putLong("music_id", mMusicId);

        return mBundle;
    }

    @Override
    protected Theme getTheme() {
        return Theme.LIGHT;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new MusicViewLikeAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_musicview_like);
    }
}
