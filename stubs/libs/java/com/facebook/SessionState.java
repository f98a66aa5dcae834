// Stand-in for the Facebook SDK 3 session states (com.facebook.SessionState), which the served SDK 4
// dropped. The session stand-in never opens, so it only goes from CREATED to CLOSED_LOGIN_FAILED.
// Only the members the app and the session stand-in use.
package com.facebook;

public enum SessionState {
    CREATED,
    CLOSED_LOGIN_FAILED;

    /**
     * Always false here, because no opened state exists in this stub.
     */
    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED;
    }
}
