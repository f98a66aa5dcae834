/*
 * Lists the songs of one album. Submenu taps open a song popup that carries this album, and
 * confirming a delete removes that row. Every other tap goes to BaseLibrarySongsAdapter.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Album;
import com.nortaria.android.models.Song;

public class LibraryAlbumSongsAdapter extends BaseLibrarySongsAdapter {

    /**
     * Passed unchanged to every song popup so the menu knows which album the song is shown in.
     */
    private Album mAlbum;

    public LibraryAlbumSongsAdapter(Context context, Album album) {
        super(context);
        mAlbum = album;
    }

    @Override
    protected void onItemClick(final View view, final int position, boolean longClick) {
        if (view.getId() == R.id.btnSubmenu) {
            Song song = getItem(position);
            new PopupmenuSong(getContext(), view, mAlbum, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    // Removes by the position captured when the submenu was opened.
                    remove(position);
                }
            }).show();
        } else {
            // Row taps that are not the submenu keep the base adapter's behaviour.
            super.onItemClick(view, position, longClick);
        }
    }
}
