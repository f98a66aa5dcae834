/*
 * Feeds BaseSongsLoader a cursor over the members of the playlist given at construction, read from
 * the MediaStore members table for that playlist id.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseSongsLoader;

/**
 * Loads the music tracks of a MediaStore playlist in play order. Subclasses for the built-in
 * playlists only replace the cursor.
 */
public class LibraryPlaylistSongsLoader extends BaseSongsLoader {

    /**
     * Protected so subclasses can read it; makeCursor here uses it to build the members Uri.
     */
    protected final long mPlaylistId;

    public LibraryPlaylistSongsLoader(final Context context, long playlistId) {
        super(context);
        mPlaylistId = playlistId;
    }

    @Override
    protected Cursor makeCursor() {
        String selection = MediaStore.Audio.Playlists.Members.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.Playlists.Members.TITLE + " != ''";
        // The projection carries both the member row _ID and AUDIO_ID. BaseSongsLoader prefers
        // audio_id, so each Song gets the track's id, not the member row id. PLAY_ORDER keeps
        // members in their playlist position.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylistId),
                new String[] {
                        MediaStore.Audio.Playlists.Members._ID,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        MediaStore.Audio.Playlists.Members.TITLE,
                        MediaStore.Audio.Playlists.Members.ARTIST,
                        MediaStore.Audio.Playlists.Members.ALBUM,
                        MediaStore.Audio.Playlists.Members.DURATION
                }, selection, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER
        );
    }
}
