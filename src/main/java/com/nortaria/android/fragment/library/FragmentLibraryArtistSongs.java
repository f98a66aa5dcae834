/*
 * Lists the songs of a single artist by plugging a loader filtered by artist id, and an adapter
 * built around that artist, into BaseLibrarySongsFragment. Multi-select action mode is on and uses
 * the default songs action menu. newInstance stores the id and name as arguments and onCreate
 * reads them back, so onGetLoader and onCreateAdapter have to run after onCreate.
 */
package com.nortaria.android.fragment.library;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryArtistSongsAdapter;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryArtistSongsLoader;
import com.nortaria.android.models.Artist;

/**
 * Fragment to show artist's songs
 */
public class FragmentLibraryArtistSongs extends BaseLibrarySongsFragment {

    long mArtistId;
    String mArtistName;

    public static FragmentLibraryArtistSongs newInstance(long artistId, String artistName) {
        FragmentLibraryArtistSongs f = new FragmentLibraryArtistSongs();
        Bundle bundle = new Bundle();
        bundle.putLong("id", artistId);
        bundle.putString("name", artistName);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArtistId = getArguments().getLong("id");
        mArtistName = getArguments().getString("name");
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean useActionMode() {
        return true;
    }

    @Override
    protected int onGetActionMenu() {
        return R.menu.action_mode_songs_default;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryArtistSongsLoader(getContext(), mArtistId);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter gets an Artist built only from the arguments, with both trailing counts set
        // to 0, since only the id and name are known here.
        return new LibraryArtistSongsAdapter(getContext(), new Artist(mArtistId, mArtistName, 0, 0));
    }

}
