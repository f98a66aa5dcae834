/*
 * Supplies the base songs loader with the media store cursor for a keyword song search.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nortaria.android.loader.base.BaseSongsLoader;

/**
 * Music tracks whose title, artist or album contains the keyword, sorted by title. An empty
 * keyword gives no songs.
 */
public class LibrarySearchSongLoader extends BaseSongsLoader {

    private final String mKeyword;

    public LibrarySearchSongLoader(final Context context, String keyword) {
        super(context);
        mKeyword = keyword;
    }

    @Override
    protected Cursor makeCursor() {
        // Returns null instead of querying, so no "%%" pattern ever reaches the media store and
        // matches every track.
        if (TextUtils.isEmpty(mKeyword)) {
            return null;
        }
        String like = "%" + mKeyword + "%";
        // The OR group is in parentheses so the music and non-empty title conditions hold for all
        // three matches; each of the three placeholders gets the same "%keyword%" argument.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.Media.TITLE + " != ''"
                + " AND (" + MediaStore.Audio.Media.TITLE + " LIKE ?"
                + " OR " + MediaStore.Audio.Media.ARTIST + " LIKE ?"
                + " OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)";
        // Rows come sorted by TITLE_KEY, the media store's sort key for titles.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                }, selection, new String[] {like, like, like}, MediaStore.Audio.Media.TITLE_KEY
        );
    }
}
