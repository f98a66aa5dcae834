// Stand-in for the Facebook SDK 3 session (com.facebook.Session). The served SDK 4 (already on the
// class path) dropped it, SDK 3 is the same artifact and cannot sit beside SDK 4, and Facebook
// sign-in is not rebuilt here. So a session never opens: asking to open one ends, on the main
// thread, in CLOSED_LOGIN_FAILED with no permission granted. Only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.Collections;
import java.util.List;

public class Session {

    /**
     * Told of each change of the session's state.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What to ask for when opening, and whom to tell.
     */
    public static class OpenRequest {
        private StatusCallback mCallback;

        /**
         * The activity is ignored here, since no sign-in screen is ever started; the real
         * OpenRequest launches sign-in from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        /**
         * The permissions are dropped here, unlike the real OpenRequest, which asks the user for
         * them during sign-in.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static Session sActiveSession;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;

    /**
     * The context is ignored in this stub.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    /**
     * Nothing is ever granted.
     */
    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    /**
     * Starts no sign-in: the session closes at once, and the callback hears so on the main thread,
     * as it would after a failed sign-in.
     */
    public void openForRead(OpenRequest openRequest) {
        mState = SessionState.CLOSED_LOGIN_FAILED;
        final StatusCallback callback = openRequest == null ? null : openRequest.mCallback;
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, mState,
                            new FacebookException("Facebook sign-in is not available"));
                }
            });
        }
    }

    /**
     * No sign-in screen is ever started, so no result belongs to the session.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
