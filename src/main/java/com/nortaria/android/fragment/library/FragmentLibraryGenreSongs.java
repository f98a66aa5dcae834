/*
 * Lists the songs of one genre, passed in as a Parcelable, and offers genre actions from the
 * options menu. The genre's ID drives the loader, and its name drives the title. The fragment
 * registers with GenreRenameController while its content view exists. A rename of this genre
 * updates the stored name and title, and the loss of this genre by merge closes the screen. A tag
 * update that moves a song to another genre removes that song from the adapter here and skips the
 * base handling.
 */
package com.nortaria.android.fragment.library;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryGenreSongsAdapter;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.GenreRenameController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryGenreSongsLoader;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.GenreUtils;
import com.nortaria.android.utils.NaviUtils;

public class FragmentLibraryGenreSongs extends BaseLibrarySongsFragment
        implements GenreRenameController.OnGenreRenameListener {

    private static final String PARAM_KEY = "genre";

    public static FragmentLibraryGenreSongs newInstance(Genre genre) {
        FragmentLibraryGenreSongs f = new FragmentLibraryGenreSongs();
        Bundle b = new Bundle();
        b.putParcelable(PARAM_KEY, genre);
        f.setArguments(b);
        return f;
    }

    /**
     * Taken from the arguments in onCreate. onRenamed changes its name in place, so later titles
     * and dialogs use the new name.
     */
    private Genre mGenre;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGenre = getArguments().getParcelable(PARAM_KEY);

        setHasOptionsMenu(true);
    }

    @Override
    protected String onSetTitle() {
        return mGenre.mGenreName;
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
        return new LibraryGenreSongsLoader(getContext(), mGenre.mGenreId);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryGenreSongsAdapter(getContext(), mGenre);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        GenreRenameController.getInstance().addRenameListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GenreRenameController.getInstance().removeRenameListener(this);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/genresongs");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.popup_genre, menu);
        // Removes the delete entry from the inflated genre menu before the base class adds its own
        // items.
        menu.removeItem(R.id.menu_music_delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;
        // Play, shuffle and queue act on the song IDs currently held by the adapter, not on a
        // fresh query.
        long[] list = getAdapterSongIdList();

        if(item.getItemId() == R.id.menu_music_play) {
            MusicUtils.playAll(getContext(), list, 0, false);
            result = true;

        } else if(item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(getContext(), list, 0, true);
            result = true;
        } else if(item.getItemId() == R.id.menu_music_add_to_queue) {
            // This branch and the rename branch leave result false, so the item is also passed to
            // the base class.
            MusicUtils.addToQueue(getContext(), list);
        } else if(item.getItemId() == R.id.menu_music_rename) {
            NaviUtils.showGenreRenameFragment((HomeActivity)getContext(), mGenre);
        } else if(item.getItemId() == R.id.menu_music_delete) {

            CommonUtils.showConfirmDialog(getContext(),
                    getContext().getString(R.string.dialog_title_delete, mGenre.mGenreName),
                    getContext().getString(R.string.dialog_message_cannot_be_undone),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean isPositive) {
                            if(isPositive) {
                                // The genre's songs are removed before the genre itself. The
                                // screen then goes back, and a genre-deleted broadcast tells other
                                // lists to reload.
                                GenreUtils.removeSongsInGenre(mGenre.mGenreId);
                                GenreUtils.removeGenre(mGenre.mGenreId);
                                FragmentLibraryGenreSongs.this.getActivity().onBackPressed();
                                BroadcastController.sendGenreDeleted();
                            }
                        }
                    }
            );
            result = true;
        }

        // Returns true for handled items; otherwise the base class decides.
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenamed(long genreID, String newName) {
        // A rename of this genre updates the stored name. A callback for another ID closes the
        // top content fragment only when this genre is gone, merged into that one; a rename of an
        // unrelated genre leaves the screens alone.
        if(mGenre.mGenreId == genreID) {
            mGenre.mGenreName = newName;

            if(isAdded()) {
                setTitle(newName);
            }
        } else if (GenreUtils.checkExists(mGenre.mGenreName) != mGenre.mGenreId) {
            getHomeActivity().closeTopContentFragment();
        }
    }

    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean success) {
        // Only the first genre of the updated song is compared. For example, if this screen shows
        // genre 5 and the song's first genre is now 7, its row is found by song ID and removed. No
        // base handling follows. If the song is not in the adapter (position -1), the base class
        // handles the update as usual.
        if(localMusic.getGenres() != null && localMusic.getGenres().size() > 0
                && localMusic.getGenres().get(0).mGenreId != mGenre.mGenreId) {
            int position = ((BaseLibrarySongsAdapter)getAdapter()).getSongPosition(localMusic.getId());
            if(position >= 0) {
                getAdapter().remove(position);
                return;
            }
        }
        super.onMetaTagUpdateResult(localMusic, success);
    }
}
