/*
 * Shows one artist as a tab screen. Tab 0 holds the artist's songs and any other position the
 * artist's albums, both built from the id and name that newInstance stores in the arguments. It
 * requires external-storage read and no login. Each menu action first fetches the artist's song
 * ids through MusicUtils. It then adds them to a playlist, deletes them after confirmation, plays,
 * shuffles or queues them. Play, shuffle and queue then leave the screen with a back press.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.TabLayoutFragmentBase;
import com.nortaria.android.models.Artist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

public class FragmentLibraryArtist extends TabLayoutFragmentBase {

    /**
     * Package-private; set in onCreate from the arguments.
     */
    long mArtistId;
    String mArtistName;

    public static FragmentLibraryArtist newInstance(Artist artist) {
        FragmentLibraryArtist f = new FragmentLibraryArtist();
        Bundle b = new Bundle();
        b.putLong("id", artist.mArtistId);
        b.putString("name", artist.mArtistName);
        f.setArguments(b);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArtistId = getArguments().getLong("id");
        mArtistName = getArguments().getString("name");
        setHasOptionsMenu(true);
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    @Override
    protected String onSetTitle() {
        return mArtistName;
    }

    @Override
    protected FragmentBase getTabFragment(int position) {
        // For example, position 1 (or any non-zero) builds the albums page. The order of the
        // tabs_artist titles must match this mapping.
        return position == 0 ? FragmentLibraryArtistSongs.newInstance(mArtistId, mArtistName)
                : FragmentLibraryArtistAlbums.newInstance(mArtistId, mArtistName);
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.tabs_artist);
    }

    @Override
    protected boolean isNeedLogin() {
        // False lets the tabs open without a signed-in user.
        return false;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/artist");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_artist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without read access no item is handled and false is returned. This includes items the
        // base class would otherwise handle.
        if (!PermissionUtils.hasReadExternalStorage()) return false;

        boolean result = false;
        // The song ids are fetched on every selection, before the item id is checked, even for
        // items that fall through to the base. They are held final for the delete callback.
        final long[] list = MusicUtils.getSongListForArtist(getContext(), mArtistId);

        if (item.getItemId() == R.id.menu_music_playlist_add) {
            // Casts the context to HomeActivity to open the playlist picker with these ids.
            NaviUtils.showPlaylistList((HomeActivity) getContext(), list);
            result = true;
        } else if (item.getItemId() == R.id.menu_music_delete) {
            CommonUtils.showConfirmDialog(getActivity(), getString(R.string.dialog_title_delete, mArtistName),
                    getString(R.string.dialog_message_cannot_be_undone),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean ok) {
                            // On confirmation the tracks are deleted and the artist-updated
                            // broadcast is sent before the screen is left. The album screen does
                            // these last two steps in the other order.
                            if (ok) {
                                MusicUtils.deleteTracks(getActivity(), list);
                                BroadcastController.sendArtistUpdated();
                                getActivity().onBackPressed();
                            }
                        }
                    });
            result = true;

        } else if (item.getItemId() == R.id.menu_music_play) {
            MusicUtils.playAll(getContext(), list, 0, false);
            // After playback starts, the screen is closed with a back press; shuffle and queue do
            // the same.
            getActivity().onBackPressed();
            result = true;
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(getContext(), list, 0, true);
            getActivity().onBackPressed();
            result = true;
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToQueue(getContext(), list);
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
