/*
 * Shows one album's songs. newInstance packs the album id, name and artist name into the
 * arguments, and onCreate reads them back into fields that the loader, adapter, title and menu
 * actions share. Both loader and adapter get a freshly built Album from those fields. The options
 * menu plays, shuffles, queues or deletes every song currently in the adapter, or opens an artwork
 * search. The chosen image URL goes to ArtworkBulkUpdater, and when it reports this album the
 * cached artwork is flushed and the list redrawn.
 */
package com.nortaria.android.fragment.library;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryAlbumSongsAdapter;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryAlbumSongsLoader;
import com.nortaria.android.models.Album;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;

public class FragmentLibraryAlbumSongs extends BaseLibrarySongsFragment
        implements ImageSelectController.OnImageSelectListener
                    , ArtworkBulkUpdater.OnAlbumArtworkUpdateListener {

    /**
     * Filled in onCreate from the arguments, which the framework keeps when the fragment is
     * recreated.
     */
    private long mAlbumId;
    private String mAlbumName;
    private String mAlbumArtistName;

    public static FragmentLibraryAlbumSongs newInstance(Album album) {
        LogUtils.log("album:" + album.mAlbumId + ":"+album.mAlbumName);
        FragmentLibraryAlbumSongs f = new FragmentLibraryAlbumSongs();
        Bundle b = new Bundle();
        b.putLong("id", album.mAlbumId);
        b.putString("name", album.mAlbumName);
        b.putString("artist_name", album.mArtistName);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must exist, so the fragment has to be built through newInstance.
        mAlbumId = getArguments().getLong("id");
        mAlbumName = getArguments().getString("name");
        mAlbumArtistName = getArguments().getString("artist_name");
        setHasOptionsMenu(true);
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
        // A new Album is built from the stored fields, so loader and adapter each hold their own
        // object.
        return new LibraryAlbumSongsLoader(getContext(), new Album(mAlbumId, mAlbumName, mAlbumArtistName, 0, ""));
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryAlbumSongsAdapter(getContext(), new Album(mAlbumId, mAlbumName, mAlbumArtistName, 0, ""));
    }

    /**
     * The toolbar title is the album name taken from the arguments.
     */
    @Override
    protected String onSetTitle() {
        return mAlbumName;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        ArtworkBulkUpdater.getInstance().addListener(this);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/albumsongs");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.popup_menu_album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Song ids are read once, before branching, and held final. The delete callback therefore
        // acts on the list shown when the menu was used, even if the adapter changes before
        // confirmation.
        final long[] list = getAdapterSongIdList();
        if (item.getItemId() == R.id.menu_music_play) {
            // Play and shuffle both start at index 0 and differ only in the last flag.
            MusicUtils.playAll(getContext(), list, 0, false);
            result = true;
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(getContext(), list, 0, true);
            result = true;
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToQueue(getContext(), list);
            result = true;
        } else if (item.getItemId() == R.id.menu_music_delete) {
            CommonUtils.showConfirmDialog(getContext(), getContext().getString(R.string.dialog_title_delete, mAlbumName),
                    getContext().getString(R.string.dialog_message_cannot_be_undone),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean ok) {
                            // Only on confirmation are the tracks deleted. The screen is left, and
                            // then the album-deleted broadcast is sent.
                            if (ok) {
                                MusicUtils.deleteTracks(getContext(), list);
                                getActivity().onBackPressed();
                                BroadcastController.sendAlbumDeleted();
                            }
                        }
                    });

            result = true;

        } else if (item.getItemId() == R.id.menu_music_artwork_download) {
            // Casts the context to HomeActivity. It passes this fragment as the listener, so the
            // chosen image comes back through onSelected.
            NaviUtils.showArtworkSearch((HomeActivity) getContext(), "", mAlbumArtistName, this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSelected(String imagePath, String imageUrl) {
        // Only the URL is used; the local image path is ignored. The updater later reports back
        // through onArtworkUpdated.
        ArtworkBulkUpdater.getInstance().updateAlbum(mAlbumId, imageUrl);
    }

    @Override
    public void onArtworkUpdated(long albumId) {
        // The updater reports an album id. Every row of this album shows its artwork, cached
        // under each song, so each shown song's copy goes and all rows are redrawn.
        if (isAdded() && albumId == mAlbumId) {
            // For example, an album of 12 shown songs gives 12 flush calls followed by a single
            // full rebind.
            for (long songId : getAdapterSongIdList()) {
                ArtworkLoader.getInstance().flush(songId, albumId);
            }
            getAdapter().notifyDataSetChanged();
        }
    }
}
