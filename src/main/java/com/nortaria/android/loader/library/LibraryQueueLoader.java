/*
 * Loads the now playing queue as songs by giving the base songs loader a QueueCursor.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.loader.base.BaseSongsLoader;

/**
 * The songs of the now playing queue, in queue order.
 */
public class LibraryQueueLoader extends BaseSongsLoader {

    public LibraryQueueLoader(final Context context) {
        super(context);
    }

    /**
     * Public so callers can take the queue as a cursor, e.g. to save it as a playlist.
     */
    @Override
    public Cursor makeCursor() {
        // A new cursor is built on every call, so each load sees the queue as it is at that
        // moment.
        return new QueueCursor(getContext());
    }
}
