/*
 * Finds non-music sounds in the media store's internal and external audio collections and keeps
 * the rows whose flags give a type other than Ringtone.TYPE_UNKNOWN. makeCursor runs getCursor
 * once for each collection and merges the results, internal rows first, each half sorted by title
 * key. loadInBackground classifies each row and records whether SoundFile supports its path. An
 * optional keyword limits results to a matching title, artist or album, and also limits paths to
 * supported extensions.
 */
package com.nortaria.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nortaria.android.fragment.ringtone.soundfile.SoundFile;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class RingtoneLoader extends BaseLoader<List<Ringtone>> {
    /**
     * Both projections end with the quoted content URI as an extra entry; loadInBackground looks
     * columns up by name and never reads it.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };

    private static final String[] EXTERNAL_COLUMNS = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };

    /**
     * Search text from the constructor; null or empty means no title, artist or album filter.
     */
    String mKeyword;

    public RingtoneLoader(Context context, String keyword) {
        super(context);

        mKeyword = keyword;
    }

    @Override
    protected Cursor makeCursor() {
        Cursor internal = getCursor(true);
        Cursor external = getCursor(false);

        return new MergeCursor(new Cursor[] {internal, external});
    }

    @Override
    public List<Ringtone> loadInBackground() {
        ArrayList<Ringtone> list = new ArrayList<>();

        int type;
        long rid;
        String title;
        String artist;
        String data;
        boolean isSupport;
        Ringtone  ringtone;

        Cursor c = makeCursor();
        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    // TYPE_UNKNOWN, the same value as TYPE_ALARM, also serves as the skip marker:
                    // alarms and sounds with no ringtone or notification flag both keep it and are
                    // dropped below.
                    type = Ringtone.TYPE_UNKNOWN;
                    // Flags are tested in the order ringtone, alarm, notification, so a sound with
                    // several flags takes the first one that is set.
                    if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                        type = Ringtone.TYPE_RINGTONE;
                    } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                        type = Ringtone.TYPE_ALARM;
                    } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                        type = Ringtone.TYPE_NOTIFICATION;
                    }

                    if (type != Ringtone.TYPE_UNKNOWN) {
                        rid = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

                        data = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // Unsupported files are still listed; isSupport only marks whether
                        // SoundFile accepts the path.
                        isSupport = SoundFile.isFilenameSupported(data);

                        ringtone = new Ringtone(type, rid, artist, title, data, isSupport);

                        list.add(ringtone);

                    }
                } while (c.moveToNext());
            }

            // Closing the MergeCursor also closes both underlying query cursors.
            c.close();
        }

        return list;
    }

    private Cursor getCursor(boolean isInternal) {
        ArrayList<String> selectionArgsList = new ArrayList<String>();

        Uri baseUri;
        String[] projection;
        if(isInternal) {
            baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            projection = INTERNAL_COLUMNS;
        } else {
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = EXTERNAL_COLUMNS;
        }

        // Every query excludes rows with IS_MUSIC set; the rest of the selection depends on
        // whether a keyword is given.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " = 0 ";
        // With a keyword, each supported extension adds an ORed DATA LIKE ? clause bound to %.ext,
        // and paths containing espeak-data/scratch are excluded. For two extensions the args are
        // %.e1, %.e2, %espeak-data/scratch%.
        if(mKeyword != null && !mKeyword.equals("")) {
            selection += " and (";
            int cnt = 0;
            for (String extension : SoundFile.getSupportedExtensions()) {
                selectionArgsList.add("%." + extension);
                if (cnt > 0) {
                    selection += " OR ";
                }
                selection += "(" + MediaStore.Audio.Media.DATA + " LIKE ?" + ")";
                cnt++;
            }

            selection += ")";

            selection = "(" + selection + ") AND (" + MediaStore.Audio.Media.DATA
                    + " NOT LIKE ?)";
            selectionArgsList.add("%espeak-data/scratch%");

        } else {
            // Without a keyword, DATA LIKE % keeps every row with a non-null path, so no extension
            // filter applies.
            selection += " and (" + MediaStore.Audio.Media.DATA + " LIKE ?" + ")";
            selectionArgsList.add("%");
        }

        if (mKeyword != null && mKeyword.length() > 0) {
            // The field itself is wrapped and bound to TITLE, ARTIST and ALBUM LIKE clauses. For
            // rain the internal query binds %rain% three times, and the second call, for the
            // external store, wraps it again to %%rain%%, which LIKE matches the same way.
            mKeyword = '%' + mKeyword + '%';

            selection = "(" + selection + " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?)" +
                    " OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)" +
                    " OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";

            selectionArgsList.add(mKeyword);
            selectionArgsList.add(mKeyword);
            selectionArgsList.add(mKeyword);
        }

        // Placeholders and arguments are appended in the same order, so selectionArgs lines up
        // with each ? in the selection.
        String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
        return getContext().getContentResolver().query(
                baseUri, projection, selection,
                selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
    }
}
