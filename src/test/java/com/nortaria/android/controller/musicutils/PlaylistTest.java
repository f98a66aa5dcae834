/*
 * Exercises playlists through MusicUtils against the MediaStore that HostMedia installs: creating,
 * filling, renaming, reading back, removing songs and deleting. Each test begins with
 * FreshApp.reset, read permission granted and the sample songs added, so all ids come from a fresh
 * store.
 */
package com.nortaria.android.controller.musicutils;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's playlists in the MediaStore, as the playlist dialogs, menus and screens keep them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every MusicUtils call and MediaStore query here goes through this application's content
     * resolver.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private long[] mSongs;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        // Read permission is granted before anything queries the MediaStore.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HostMedia.install();
        mSongs = HostMedia.addSampleSongs(mApp);
    }

    @Test
    public void playlistIsCreatedFilledRenamedReadBackAndDeleted() {
        long id = MusicUtils.createPlaylist(mApp, "Road Trip");
        // A playlist keeps the order songs are added in: [s2, s0] and then s1 gives [s2, s0, s1].
        MusicUtils.addToPlaylist(mApp, new long[]{mSongs[2], mSongs[0]}, id);
        MusicUtils.addToPlaylist(mApp, new long[]{mSongs[1]}, id);
        MusicUtils.renamePlaylist(mApp, id, "Night Drive");

        assertEquals("Night Drive", name(id));
        assertArrayEquals(new long[]{mSongs[2], mSongs[0], mSongs[1]}, MusicUtils.getSongListForPlaylist(mApp, id));

        // as the playlist menu deletes it
        mApp.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), null, null);
        // Once its row is deleted, the playlist is no longer listed. Reading its songs gives an
        // empty array, not null.
        assertArrayEquals(new long[0], MusicUtils.getPlaylistIds(mApp));
        assertArrayEquals(new long[0], MusicUtils.getSongListForPlaylist(mApp, id));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aTakenNameMakesNoSecondPlaylist() {
        long id = MusicUtils.createPlaylist(mApp, "Road Trip");
        // A second create with a taken name returns -1 and adds nothing.
        assertEquals(-1, MusicUtils.createPlaylist(mApp, "Road Trip"));
        assertArrayEquals(new long[]{id}, MusicUtils.getPlaylistIds(mApp));
    }

    @Test
    public void aRemovedSongLeavesOnlyItsPlaylist() {
        long id = MusicUtils.createPlaylist(mApp, "Road Trip");
        long other = MusicUtils.createPlaylist(mApp, "Bells");
        MusicUtils.addToPlaylist(mApp, mSongs, id);
        MusicUtils.addToPlaylist(mApp, new long[]{mSongs[1]}, other);
        // Removal affects only the named playlist, so the other playlist still holds s1.
        MusicUtils.removeFromPlaylist(mApp, mSongs[1], id);
        assertArrayEquals(new long[]{mSongs[0], mSongs[2]}, MusicUtils.getSongListForPlaylist(mApp, id));
        assertFalse(MusicUtils.playlistHasSong(mApp, id, mSongs[1]));
        assertTrue(MusicUtils.playlistHasSong(mApp, other, mSongs[1]));
    }

    /**
     * Reads the NAME of playlist id, or null when no row matches. The cursor is closed in finally
     * so a failed read still releases it.
     */
    private String name(long id) {
        Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(id)}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
