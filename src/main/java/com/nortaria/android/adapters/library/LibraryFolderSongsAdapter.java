/*
 * Lists the songs of one folder. Submenu taps open a song popup that carries the folder File, and
 * a confirmed delete removes that row by the position captured at tap time. Other taps go to
 * BaseLibrarySongsAdapter.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Song;

import java.io.File;

public class LibraryFolderSongsAdapter extends BaseLibrarySongsAdapter {

    /**
     * The folder given at construction, passed unchanged to each song popup.
     */
    File mFolder;

    public LibraryFolderSongsAdapter(Context context, File folder) {
        super(context);
        mFolder = folder;
    }

    @Override
    protected void onItemClick(final View view, final int position, boolean longClick) {
        if (view.getId() == R.id.btnSubmenu) {
            Song song = getItem(position);
            new PopupmenuSong(getContext(), view, mFolder, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    remove(position);
                }
            }).show();
        } else {
            // Row taps that are not the submenu fall through to the base adapter's handling.
            super.onItemClick(view, position, longClick);
        }
    }
}
