/*
 * Records the outcome of one HttpRequest so a test can block until it is known; both await methods
 * wait through Wait.until, which runs the main looper.
 */
package com.nortaria.android.testing;

import com.nortaria.android.lib.http.HttpRequest;

/**
 * Listener for one of the app's HttpRequests that a test can wait on.
 */
public final class Reply<T> implements HttpRequest.RequestListener<T> {

    private volatile boolean mDone;
    private volatile boolean mFailed;
    /**
     * The value is volatile and written before mDone, so a waiter that sees mDone true also sees
     * it.
     */
    private volatile T mValue;

    @Override
    public void onSuccess(T root) {
        mValue = root;
        mDone = true;
    }

    @Override
    public void onFailed() {
        mFailed = true;
        mDone = true;
    }

    /** Waits for the reply and returns it; a failure (onFailed) fails the test. */
    public T await(String what) {
        Wait.until(what, () -> mDone);
        if (mFailed) {
            throw new AssertionError(what + ": request failed");
        }
        return mValue;
    }

    /** Waits for the reply and tells whether it came through onFailed. */
    public boolean awaitFailed(String what) {
        Wait.until(what, () -> mDone);
        return mFailed;
    }
}
