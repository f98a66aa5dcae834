/*
 * Lists the albums of a single artist by reusing FragmentLibraryAlbum's display and swapping in a
 * loader filtered by artist id. newInstance packs the id and name into the arguments and onCreate
 * unpacks them. onGetLoader reads the id, so it has to run after onCreate.
 */
package com.nortaria.android.fragment.library;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;

import com.nortaria.android.loader.library.LibraryArtistAlbumLoader;

public class FragmentLibraryArtistAlbums extends FragmentLibraryAlbum {

    private long mArtistId;
    private String mArtistName;

    /**
     * The keys "id" and "name" must match the ones onCreate reads back; keeping them in the
     * argument Bundle lets them survive when the framework recreates the fragment.
     */
    public static FragmentLibraryArtistAlbums newInstance(long artistId, String artistName) {
        FragmentLibraryArtistAlbums f = new FragmentLibraryArtistAlbums();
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

        // Menus are switched off and onCreateOptionsMenu is left empty, so this nested list adds
        // no items of its own.
        setHasOptionsMenu(false);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // do nothing
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryArtistAlbumLoader(getContext(), mArtistId);
    }

}
