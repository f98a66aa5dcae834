/*
 * Shows the songs of a playlist, reusing the song rows of BaseLibrarySongsAdapter. A submenu tap
 * opens the song popup bound to this playlist, and deleting there removes the row at the tapped
 * position. Any other tap runs the inherited click handling and then backs out of the screen,
 * which needs the context to be an Activity.
 */
package com.nortaria.android.adapters.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.models.Song;

public class LibrarySystemPlaylistSongsAdapter extends BaseLibrarySongsAdapter {

    Playlist mPlaylist;

    public LibrarySystemPlaylistSongsAdapter(final Context context, Playlist playlist) {
        super(context);
        mPlaylist = playlist;
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {

        if (v.getId() == R.id.btnSubmenu) {
            final Song song = getItem(position);
            PopupmenuSong popupmenu = new PopupmenuSong(getContext(), v, mPlaylist, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    remove(position);
                }
            });
            popupmenu.show();
        } else {
            super.onItemClick(v, position, isLongClick);
            ((Activity) getContext()).onBackPressed();
        }
    }

}
