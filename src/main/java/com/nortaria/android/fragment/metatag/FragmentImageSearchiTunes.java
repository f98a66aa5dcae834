/*
 * Searches album artwork through the shared ITunesImageSearchController for a keyword, initially
 * the artist, and shows the albums in a grid whose first item spans the whole row. On view
 * creation the fragment registers itself as the controller's listener. The controller's onLoading,
 * onFailed and onLoaded callbacks then switch between the loading, error, empty and content views.
 * Tapping an album passes its thumbnail and large image URLs to ImageSelectController and closes
 * the fragment.
 */
package com.nortaria.android.fragment.metatag;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.ITunesImageSearchAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.base.OnNetworkListener;
import com.nortaria.android.controller.image.ITunesImageSearchController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.ITunesAlbumSearchResult;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;

// iTunes Image Search

public class FragmentImageSearchiTunes extends RecyclerViewFragmentBase implements OnNetworkListener<ITunesAlbumSearchResult>, ITunesImageSearchAdapter.OnItemClickListener {
    private static final String PARAM_ARTIST = "artist";
    private String mKeyword;

    public FragmentImageSearchiTunes() {
    }

    public static FragmentImageSearchiTunes newInstance(String artist) {
        FragmentImageSearchiTunes f = new FragmentImageSearchiTunes();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ARTIST, artist);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKeyword = getArguments().getString(PARAM_ARTIST);
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // The column count comes from a resource. Position 0 spans every column and the other
        // positions span one, so with 3 columns item 0 fills the first row and items 1–3 share the
        // next.
        final int columnCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_normal);
        final GridLayoutManager manager = new GridLayoutManager(getContext(), columnCnt);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position > 0 ? 1 : manager.getSpanCount();
            }
        });
        return manager;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new ITunesImageSearchAdapter(getContext());
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.msg_empty_search);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // The controller is a singleton, so setting the listener before searching sends the
        // callbacks to this instance, and the fragment whose view was created last receives them.
        ITunesImageSearchController.getInstance().setListener(this);
        ((ITunesImageSearchAdapter)getAdapter()).setOnItemClickListener(this);

        // A null artist argument means no search runs until setKeyword supplies one.
        if (mKeyword != null) {
            // search
            ITunesImageSearchController.getInstance().search(mKeyword);
        }
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
        // Before the view exists the keyword is only stored, and onContentViewCreated starts the
        // search with it later.
        if (mIsContentViewCreated) {
            ITunesImageSearchController.getInstance().search(mKeyword);
        }
    }

    @Override
    public void onFailed() {
        showErrorView();
    }

    @Override
    public void onLoading() {
        showLoadingView();
    }

    @Override
    public void onLoaded(ITunesAlbumSearchResult result) {
        // A result with zero albums shows the empty message from emptyMessage instead of a blank
        // grid.
        if (result.getAlbums().length > 0) {
            showContentView();
            // The adapter is cleared first so a new search replaces the previous albums instead of
            // appending to them.
            getAdapter().clear();
            getAdapter().addAll(new ArrayList<>(Arrays.asList(result.getAlbums())), true);

        } else {
            showEmptyView();
        }
    }

    /**
     * Call back of ITunesImageSearchAdapter
     */
    @Override
    public void onItemClicked(int position) {
        // The cast relies on the adapter holding only Album items, which onLoaded adds from the
        // search result.
        ITunesAlbumSearchResult.Album album = (ITunesAlbumSearchResult.Album) getAdapter().getItem(position);
        ImageSelectController.getInstance().onImageSelected(album.getThumbUrl(), album.getLargeImageUrl());
        getHomeActivity().closeTopContentFragment();
    }
}
