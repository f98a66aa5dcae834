/*
 * Lists every song in the library. onItemClicked decides where a tap goes: submenu taps and rows
 * of view type 0 go to onItemClick, and other row types go to the base handler. onItemClick opens
 * a song popup for the submenu, or starts playing the whole list from the tapped song.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Song;

public class LibraryAllSongsAdapter extends BaseLibrarySongsAdapter {

    public LibraryAllSongsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onItemClicked(View view, int position, boolean longClick) {
        if (view.getId() == R.id.btnSubmenu) {
            // Submenu taps skip the view-type check, so the popup opens whatever the row type is.
            onItemClick(view, position, longClick); // call submenu click
        } else {
            if (getViewType(position) == 0) {
                onItemClick(view, position, longClick);
            } else
                super.onItemClicked(view, position, longClick);
        }
    }

    @Override
    protected void onItemClick(final View view, final int position, boolean longClick) {
        if (view.getId() == R.id.btnSubmenu) {
            final Song song = getItem(position);
            // Passes null where the album, artist and folder adapters pass the group the song
            // belongs to, because this list is not inside any group.
            new PopupmenuSong(getContext(), view, null, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    // Removes by the song object, not by position, unlike the album, artist and
                    // folder song adapters.
                    remove(song);
                }
            }).show();
        } else {
            if (getViewType(position) == 0) {
                // Subtracting getHeaderViewCnt turns the adapter position into an index in
                // getSongIdList. With one header row, tapping position 3 starts playback at index
                // 2.
                MusicUtils.playAll(getContext(), getSongIdList(), position - getHeaderViewCnt(), true);
            } else {
                super.onItemClick(view, position, longClick);
            }
        }
    }


}
