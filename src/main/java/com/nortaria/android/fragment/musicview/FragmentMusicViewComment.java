/*
 * Shows the comments on one music item as a light-themed list with no toolbar of its own, loaded
 * over HTTP by the generic base class into a MusicCommentList. The id travels through the fragment
 * arguments: newInstance writes it, onCreate copies it to mMusicId, and getParams sends it with
 * the request. The fragment must therefore be built with newInstance.
 */
package com.nortaria.android.fragment.musicview;

import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.musicview.MusicViewCommentAdapter;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.models.music.MusicCommentList;

public class FragmentMusicViewComment extends HttpRecyclerViewFragmentBase<MusicCommentList> {
    private long mMusicId;
    /**
     * Argument key only; the request itself names the id "music_id" in getParams.
     */
    private static final String PARAM_NAME = "musicId";

    public static FragmentMusicViewComment newInstance(long music_id) {
        FragmentMusicViewComment fragment = new FragmentMusicViewComment();
        Bundle args = new Bundle();
        args.putLong(PARAM_NAME, music_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong falls back to 0 if the key is absent, so a missing id would request comments for
        // id 0.
        mMusicId = getArguments().getLong(PARAM_NAME);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected Class<MusicCommentList> getClassType() {
        return MusicCommentList.class;
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_music_comment_list);
    }

    @Override
    protected Bundle getParams() {
        Bundle param = new Bundle();
        param.putLong("music_id", mMusicId);
        return param;
    }

    @Override
    protected Theme getTheme() {
        return Theme.LIGHT;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new MusicViewCommentAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.empty_musicview_comment);
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
