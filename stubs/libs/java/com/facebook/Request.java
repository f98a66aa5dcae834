// Stand-in for the Facebook SDK 3 Graph request (com.facebook.Request), which the served SDK 4
// replaced with GraphRequest. Without an open session nothing is sent: the callback gets, on the
// main thread, a response with no data. Only the members the app calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback mCallback;

    /**
     * The session, graph path, parameters and method are all ignored here; the real Request sends
     * them to the Graph API.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        if (mCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new Response());
            }
        });
    }
}
