/*
 * Manifest-declared receiver for the playback service's meta and play-state broadcasts. It copies
 * the playing flag, song id, title and artist from the intent into process-wide static fields,
 * then re-broadcasts the change through BroadcastController. Listeners of the forwarded broadcast
 * can therefore read the fields already updated.
 */
package com.nortaria.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;

/**
 * Keeps the playing state and the current song of the playback service for code that must not
 * bind to it (chat share, streaming, push notifications). Declared in the manifest for the
 * service's metachanged and playstatechanged broadcasts; after updating the fields it passes each
 * change on as meta_changed or playstate_changed, so listeners of those read fresh values.
 */
public class MusicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and shared by the whole process. These fields are written only in onReceive. Before
     * the first broadcast they read as not playing, id -1, and null title and artist.
     */
    public static boolean mPlayerIsPlaying = false;
    public static long mCurrentSongId = -1;
    public static String mCurrentSongTitle;
    public static String mCurrentSongArtist;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored and leaves the fields untouched.
        if (!MediaPlaybackService.META_CHANGED.equals(action)
                && !MediaPlaybackService.PLAYSTATE_CHANGED.equals(action)) {
            return;
        }

        // Both broadcasts overwrite all four fields. A missing extra resets its field to the
        // default: false, -1 or null.
        mPlayerIsPlaying = intent.getBooleanExtra("playing", false);
        mCurrentSongId = intent.getLongExtra("id", -1);
        mCurrentSongTitle = intent.getStringExtra("track");
        mCurrentSongArtist = intent.getStringExtra("artist");

        // Forwarding happens only after the fields are set, so receivers of the forwarded
        // broadcast never see stale values.
        if (MediaPlaybackService.META_CHANGED.equals(action)) {
            BroadcastController.sendMusicMetaChanged();
        } else {
            BroadcastController.sendPlayStateChanged();
        }
    }
}
