/*
 * Lists the music files that sit directly in one folder. It matches them with the same path
 * expression the folder list uses: DATA with DISPLAY_NAME removed must equal the folder's absolute
 * path plus "/". Results are ordered by track and then title. The static getCursor returns the
 * same cursor without a loader, and turning rows into songs is left to BaseSongsLoader.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.loader.base.BaseSongsLoader;

import java.io.File;

public class LibraryFolderSongsLoader extends BaseSongsLoader {

    private File mFolder;

    public LibraryFolderSongsLoader(final Context context, File folder) {
        super(context);

        mFolder = folder;
    }

    @Override
    protected Cursor makeCursor() {
        return getCursor(getContext(), mFolder);
    }

    public static Cursor getCursor(Context context, File folder) {

        String SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1";
        SELECTION += " AND replace(" + MediaStore.Audio.AudioColumns.DATA +", "
                + MediaStore.Audio.AudioColumns.DISPLAY_NAME + ", '')"
                + "=?";

        // Example: folder /music/a gives "/music/a/", which matches "/music/a/x.mp3" but not
        // "/music/a/b/y.mp3", whose stripped path is "/music/a/b/". The trailing slash is needed
        // because stripping the name leaves the slash in place.
        String[] SELECTION_ARGS = {
                folder.getAbsolutePath()
                        + "/"
        };

        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION
                }, SELECTION, SELECTION_ARGS, MediaStore.Audio.Media.TRACK + "," +
                        MediaStore.Audio.Media.TITLE
        );
    }
}
