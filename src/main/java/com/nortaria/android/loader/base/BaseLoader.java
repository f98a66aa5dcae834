/*
 * Adds result caching and start, stop and reset handling to AsyncTaskLoader. A subclass's
 * loadInBackground produces the data, and deliverResult stores it and passes it on only while the
 * loader is started. onStartLoading replays the stored data before deciding whether a new load is
 * needed.
 */
package com.nortaria.android.loader.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. Subclasses build their query in makeCursor() and turn it into the
 * result in loadInBackground(). The last result is kept, so a restarted fragment gets it again
 * without a new query.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public BaseLoader(Context context) {
        super(context);
    }

    /**
     * The query of this loader. The caller closes the cursor.
     */
    protected abstract Cursor makeCursor();

    @Override
    public void deliverResult(D data) {
        // A reset loader drops late results.
        if (isReset()) {
            return;
        }
        // Cached even while stopped, so the next onStartLoading can hand it over without a query.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // A new load runs when content changed since the last one or nothing is cached yet.
        // Otherwise the cached result alone is delivered.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load, but the cached result stays for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache after a reset makes the next start run a fresh query.
        mData = null;
    }
}
