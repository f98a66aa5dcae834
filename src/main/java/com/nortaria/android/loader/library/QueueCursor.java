/*
 * Serves the playback queue as a read-only in-memory cursor. The constructor does all the work: it
 * fetches the queue ids, looks them up in the media store in batches, then lays out one Object[]
 * row per queue entry in mRows. After that, the getters only read mRows at the position
 * AbstractCursor keeps and convert each stored value to the requested type.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.controller.musicutils.MusicUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The now playing queue as a cursor, one row per queue entry in queue order. The queue ids come
 * from the playback service; their MediaStore rows are read once when the cursor is built. Queue
 * entries whose song no longer exists are left out, and a song queued twice gives two rows.
 * Both _id and audio_id hold the song id.
 */
public class QueueCursor extends AbstractCursor {

    /**
     * Column order matches the Object[] rows built in the constructor; getX(n) reads index n of
     * the current row.
     */
    private static final String[] COLUMNS = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * Ids are passed as parameters, this many per query.
     */
    private static final int QUERY_CHUNK = 500;

    /**
     * One entry per row in queue order; a song queued twice appears twice, and both entries are
     * the same array.
     */
    private final ArrayList<Object[]> mRows = new ArrayList<>();

    public QueueCursor(Context context) {
        long[] queue = null;
        // Any exception from the service call leaves queue null, so the result is an empty cursor
        // rather than a failed load.
        try {
            if (MusicUtils.sService != null) {
                queue = MusicUtils.sService.getQueue();
            }
        } catch (Exception e) {
            queue = null;
        }
        if (queue == null || queue.length == 0) {
            return;
        }

        // song id -> row values
        HashMap<Long, Object[]> songs = new HashMap<>();
        // Batches the lookup: with 1200 ids the loop queries indexes 0 to 499, 500 to 999, then
        // 1000 to 1199, binding 500, 500 and 200 placeholders.
        for (int start = 0; start < queue.length; start += QUERY_CHUNK) {
            int end = Math.min(queue.length, start + QUERY_CHUNK);
            StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
            String[] args = new String[end - start];
            for (int i = start; i < end; i++) {
                // Builds "_id IN (?,?,...)" with one placeholder per id; the ids go in as string
                // arguments.
                selection.append(i == start ? "?" : ",?");
                args[i - start] = String.valueOf(queue[i]);
            }
            selection.append(")");

            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ARTIST_ID,
                            MediaStore.Audio.Media.ALBUM_ID
                    }, selection.toString(), args, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        // The media store returns each matching song once and in its own order, so
                        // rows are keyed by id here and put back in queue order below.
                        songs.put(id, new Object[] {
                                id, id, c.getString(1), c.getString(2), c.getString(3),
                                c.getLong(4), c.getLong(5), c.getLong(6)
                        });
                    }
                } finally {
                    c.close();
                }
            }
        }

        // Walks the queue itself to restore order and repeats; ids missing from the map, such as
        // songs no longer in the media store, are dropped.
        for (long id : queue) {
            Object[] row = songs.get(id);
            if (row != null) {
                mRows.add(row);
            }
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    private Object get(int column) {
        // Rejects an unknown column, and a position before the first row or past the last, with
        // IndexOutOfBoundsException.
        if (column < 0 || column >= COLUMNS.length) {
            throw new IndexOutOfBoundsException("column " + column);
        }
        if (getPosition() < 0 || getPosition() >= mRows.size()) {
            throw new IndexOutOfBoundsException("position " + getPosition());
        }
        return mRows.get(getPosition())[column];
    }

    @Override
    public String getString(int column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object value = get(column);
        // Ids and numbers are stored as Long. A string value is parsed, so reading the title
        // column this way throws NumberFormatException, and null gives 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int column) {
        // Goes through getLong, so numeric columns come out as whole numbers.
        return getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return getLong(column);
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }

    @Override
    public int getType(int column) {
        Object value = get(column);
        if (value == null) {
            return Cursor.FIELD_TYPE_NULL;
        }
        return value instanceof Number ? Cursor.FIELD_TYPE_INTEGER : Cursor.FIELD_TYPE_STRING;
    }
}
