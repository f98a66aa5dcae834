/*
 * Checks the recently played store two ways: through TaskRecentSongSaver, which records tracks off
 * the test thread so each step polls getPlayCount, and through direct RecentSongStore.add calls
 * for the size limit. Rows come back from makeRecentSongCursor newest first with the play count in
 * the _COUNT column.
 */
package com.nortaria.android.dao;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.task.TaskRecentSongSaver;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The recently played playlist, filled as the player starts songs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSongStoreTest {

    private RecentSongStore mStore;

    @Before
    public void setUp() {
        FreshApp.reset();
        mStore = RecentSongStore.getInstance(SharyApplication.getContext());
    }

    @Test
    public void songsThePlayerStartsAreListedWithTheirPlayCount() {
        // the playback service hands each started track to the saver
        TaskRecentSongSaver.getInstance().add(5, "Salt Road", "Morning Tide", "Ada Harbor", 4000);
        // Each wait checks a count, so the next add starts only after the previous one was
        // written.
        Wait.until("first play", () -> mStore.getPlayCount(5L) == 1);
        TaskRecentSongSaver.getInstance().add(6, "Bells", "Bells", "The Quiet Rooms", 5000);
        Wait.until("second song", () -> mStore.getPlayCount(6L) == 1);
        // Replaying song 5 raises its count to 2 and moves it ahead of song 6.
        TaskRecentSongSaver.getInstance().add(5, "Salt Road", "Morning Tide", "Ada Harbor", 4000);
        Wait.until("replay", () -> mStore.getPlayCount(5L) == 2);

        assertEquals(Arrays.asList("5|Salt Road|2", "6|Bells|1"), rows());
    }

    @Test
    public void skippedSongsAreNotListed() {
        // skipping through the queue: only the song still playing half a second later counts
        TaskRecentSongSaver.getInstance().add(7, "Skipped", "", "", 1000);
        // Song 7 is replaced within half a second, so only song 8 is written.
        TaskRecentSongSaver.getInstance().add(8, "Kept", "", "", 1000);
        Wait.until("kept song", () -> mStore.getPlayCount(8L) == 1);
        // Idling past half a second shows song 7 is not written late either.
        Wait.idleFor(700);
        assertArrayEquals(new long[]{8}, mStore.getSongList());
    }

    @Test
    public void historyKeepsTheNewestHundredAndCarriesPlayCounts() {
        // Adds ids 1 to 101, one more than the limit, so id 1 is pushed out.
        for (long id = 1; id <= 101; id++) {
            mStore.add(id, "Song " + id, "", "", 1000);
        }
        // Playing 50 again moves it first; the rest stay newest first, so list[1] is 101 and
        // list[99] is 2.
        mStore.add(50L, "Song 50", "", "", 1000);

        long[] list = mStore.getSongList();
        assertEquals(100, list.length);
        assertEquals(50, list[0]);
        assertEquals(101, list[1]);
        assertEquals(2, list[99]);
        // Song 50 keeps its earlier count and reaches 2, while the evicted song 1 reports 0.
        assertEquals(2, mStore.getPlayCount(50L));
        assertEquals(0, mStore.getPlayCount(1L));
        assertEquals(100, mStore.getDetailInfo().getCnt());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = mStore.makeRecentSongCursor();
        while (c.moveToNext()) {
            rows.add(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)) + "|"
                    + c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)) + "|"
                    + c.getLong(c.getColumnIndex(BaseColumns._COUNT)));
        }
        c.close();
        return rows;
    }
}
