/*
 * Shows the songs of one user playlist, identified by the id and name passed to newInstance. The
 * options menu can play, shuffle, queue, rename or delete the whole playlist, and action mode
 * removes selected songs. onCreate reads the arguments into mPlaylistId and mPlaylistName, which
 * the loader, adapter, menu handlers and title all use afterwards. Loading, selection and
 * broadcast handling are driven by the base songs fragment through the hooks this class overrides.
 * A rename broadcast is added to the base's list so the title can follow a rename.
 */
package com.nortaria.android.fragment.library.playlist;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryUserPlaylistSongsAdapter;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryPlaylistSongsLoader;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentLibraryUserPlaylistSongs extends BaseLibrarySongsFragment {

    private long mPlaylistId;
    private String mPlaylistName;

    /**
     * The bundle keys "id" and "name" must match those read in onCreate; only these two values are
     * stored, not the Playlist object itself.
     */
    public static FragmentLibraryUserPlaylistSongs newInstance(Playlist playlist) {
        FragmentLibraryUserPlaylistSongs fragment = new FragmentLibraryUserPlaylistSongs();
        Bundle args = new Bundle();
        args.putLong("id", playlist.mPlaylistId);
        args.putString("name", playlist.mPlaylistName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        mPlaylistId = getArguments().getLong("id");
        mPlaylistName = getArguments().getString("name");
        setHasOptionsMenu(true);
    }

    @Override
    protected String onSetTitle() {
        return mPlaylistName;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/playlist/songs");
    }

    @Override
    protected boolean allowDragDrop() {
        return true;
    }

    @Override
    protected int getLoaderId() {
        // The playlist id, narrowed to int, doubles as the loader id, which ties the loader to the
        // playlist being shown.
        return (int) mPlaylistId;
    }


    @Override
    protected Loader onGetLoader() {
        return new LibraryPlaylistSongsLoader(getContext(), mPlaylistId);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        // The adapter gets a new Playlist built from the stored id and name, since only those two
        // values are kept in the arguments.
        return new LibraryUserPlaylistSongsAdapter(getContext(), new Playlist(mPlaylistId, mPlaylistName));
    }

    @Override
    protected boolean useActionMode() {
        return true;
    }

    @Override
    protected int onGetActionMenu() {
        return R.menu.action_mode_playlist_custom;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The playlist menu is inflated first, then the base fragment gets its turn to add items.
        inflater.inflate(R.menu.popup_menu_playlist_user, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The play, queue and shuffle branches, and the confirmed delete, all leave the screen
        // with onBackPressed after acting; rename has no back step here.
        if (item.getItemId() == R.id.menu_music_play) {
            MusicUtils.playPlaylist(getContext(), mPlaylistId);
            getActivity().onBackPressed();
            return true;

        } else if (item.getItemId() == R.id.menu_music_delete) {

            // Nothing is deleted until the positive button is pressed; cancel only dismisses the
            // dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.dialog_title_delete, mPlaylistName))
                    .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int whichButton) {
                            Uri mUri = ContentUris.withAppendedId(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    mPlaylistId);
                            getContext().getContentResolver().delete(mUri, null, null);

                            // The removal is broadcast after the delete so receivers of that
                            // broadcast learn of it; the screen is then left because its playlist
                            // no longer exists.
                            BroadcastController.sendPlayListRemoved(mPlaylistId);
                            getActivity().onBackPressed();

                        }

                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.dialog_message_cannot_be_undone)
                    .create()
                    .show();

            return true;
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            // Uses the ids currently held by the adapter rather than the playlist id used by play.
            long[] list = getAdapterSongIdList();
            MusicUtils.addToCurrentPlaylist(getContext(), list);
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_music_rename) {
            NaviUtils.editPlaylist((HomeActivity) getActivity(), mPlaylistId, mPlaylistName);
            return true;
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            // Shuffle also works from the adapter's id list, passing 0 and true to playAll.
            MusicUtils.playAll(getContext(), getAdapterSongIdList(), 0, true);
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected boolean onActionMenuItemClicked(final ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.menu_music_remove_songs_from_playlist) {

            CommonUtils.showConfirmDialog(getContext(),
                    getString(R.string.dialog_title_confirm),
                    getString(R.string.dialog_message_remove_songs_from_playlist),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if (result) {
                                // The adapter is cast to BaseLibrarySongsAdapter to reach
                                // selection and position lookup; the selected ids are read once,
                                // before any rows are removed.
                                BaseLibrarySongsAdapter adapter = (BaseLibrarySongsAdapter) getAdapter();
                                long[] songIds = adapter.getSelectedSongIds();
                                for (int i = 0; i < songIds.length; i++) {
                                    MusicUtils.removeFromPlaylist(getContext(), songIds[i], mPlaylistId);
                                    // The position is looked up again for each id because each
                                    // remove shifts the later rows; e.g. after removing row 2, a
                                    // song that was at row 5 is found at row 4.
                                    adapter.remove(adapter.getSongPosition(songIds[i]));
                                }
                                // Selections are cleared and the action mode finished only after a
                                // confirmed removal; if the user declines, the mode stays open.
                                getAdapter().clearSelections(true);
                                mode.finish();
                            }

                        }
                    });


            // Returns true at once, before the user answers, because the dialog's answer is
            // handled in its listener.
            return true;
        } else {
            return super.onActionMenuItemClicked(mode, item);
        }

    }

    @Override
    protected String[] onSetBroadCastListener() {
        String[] actions = super.onSetBroadCastListener();
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // renamed action is added; adding to it directly would throw
        // UnsupportedOperationException.
        List<String> actionList = new ArrayList<>(Arrays.asList(actions));
        actionList.add("com.nortaria.android.music.playlist.renamed");
        actions = actionList.toArray(new String[actionList.size()]);
        return actions;
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle bundle) {

        // Only the title follows the rename, taken from the "NAME" extra; every other action goes
        // to the base fragment.
        if (action.equals("com.nortaria.android.music.playlist.renamed")) {
            String newName = bundle.getString("NAME");
            setTitle(newName);
        } else {
            super.onBroadcastReceived(action, bundle);
        }
    }

}
