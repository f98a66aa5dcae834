/*
 * Lists the songs of one genre. Binding and ordinary row taps are handled by
 * BaseLibrarySongsAdapter. Only the submenu button is intercepted: it opens a song popup that also
 * receives the genre, and its delete callback removes that song's row.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.Song;

public class LibraryGenreSongsAdapter extends BaseLibrarySongsAdapter {

    /**
     * Handed to every song popup this adapter opens, so menu actions run in the context of this
     * genre.
     */
    Genre mGenre = null;

    public LibraryGenreSongsAdapter(Context context, Genre genre) {
        super(context);

        mGenre = genre;
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {

        // Any view other than the submenu button falls through to the base class's default song
        // click.
        if (v.getId() == R.id.btnSubmenu) {

            Song song = getItem(position);

            PopupmenuSong popupmenuSong = new PopupmenuSong(getContext(), v, mGenre,
                    song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {

                @Override
                public void onDeleted() {
                    // Removes by the position captured when the menu was opened, not by the Song
                    // object.
                    remove(position);
                }
            });

            popupmenuSong.show();

        } else {

            // 기본
            super.onItemClick(v, position, isLongClick);
        }

    }

}
