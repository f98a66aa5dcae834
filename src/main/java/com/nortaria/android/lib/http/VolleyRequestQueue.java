/*
 * Holds one Volley RequestQueue for the whole process. It is created and started from the
 * application context the first time getInstance loads the holder class.
 */
package com.nortaria.android.lib.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortaria.android.SharyApplication;

public class VolleyRequestQueue {

    private RequestQueue mRequestQueue;

    private static class LazyHolder {
        /**
         * The JVM initializes the holder class once, on its first use, so only one queue is ever
         * built.
         */
        private static final VolleyRequestQueue INSTANCE = new VolleyRequestQueue();
    }

    public static VolleyRequestQueue getInstance() {
        return LazyHolder.INSTANCE;
    }

    private VolleyRequestQueue() {

        mRequestQueue = Volley.newRequestQueue(SharyApplication.getContext());

        mRequestQueue.start();
    }

    public RequestQueue getQueue() {
        return mRequestQueue;
    }

}
