/*
 * Keeps one shared restore controller holding the context and progress listener given on first
 * use. restore() is the entry point callers invoke on that instance.
 */
package com.nortaria.android.controller.playlistbackup;

import android.content.Context;

public class PlaylistRestoreController {

    private static PlaylistRestoreController instance;

    private Context mContext;
    private OnPlaylistRestoreListener mRestoreInterface;

    /**
     * Not synchronized. Arguments passed after the first call are ignored, so a later screen's
     * listener never replaces the first one.
     */
    public static PlaylistRestoreController getInstance(Context context, OnPlaylistRestoreListener listener) {

        if (instance == null) {
            instance = new PlaylistRestoreController(context, listener);
        }

        return instance;
    }

    private PlaylistRestoreController(Context context, OnPlaylistRestoreListener listener) {
        mContext = context;
        mRestoreInterface = listener;
    }


    public void restore() {

    }

    public interface OnPlaylistRestoreListener  {
        public void onProgress(String message);
        public void onSuccess();
        public void onFailure();

    }

}
