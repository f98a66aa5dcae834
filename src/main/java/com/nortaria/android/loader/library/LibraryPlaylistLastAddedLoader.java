/*
 * Lists music added within a recent time window, newest first, as a playlist. The static
 * makeCursor builds this cursor for any caller with a Context. The window is read from preferences
 * in seconds, with a default of 2419200 seconds, which is 28 days.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.utils.PreferenceUtils;

public class LibraryPlaylistLastAddedLoader extends LibraryPlaylistSongsLoader {
    public LibraryPlaylistLastAddedLoader(final Context context, long playlistId) {
        super(context, playlistId);
    }

    @Override
    protected Cursor makeCursor() {
        return makeCursor(getContext());
    }

    public static final Cursor makeCursor(final Context context) {

        // time filter
        final long timePeriod = PreferenceUtils.get(context,
                "library_lastadded_date_filter_value",
                2419200L);
        // DATE_ADDED is stored in seconds, so current milliseconds are divided by 1000. Example:
        // at 1,000,000,000 s with the default window the cutoff is 997,580,800, and only rows
        // added after it are kept.
        long timeRange = System.currentTimeMillis()/1000 - timePeriod;

        // _ID is projected twice so that the id is also available under the column name audio_id.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media._ID + " as audio_id",
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                },
                MediaStore.Audio.Media.IS_MUSIC+"=1 AND "+
                        MediaStore.Audio.Media.TITLE + " != '' AND " +
                        MediaStore.Audio.Media.DATE_ADDED + ">" + timeRange,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");


    }
}
