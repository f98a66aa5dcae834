/*
 * Checks the favourites store both when songs are marked through MusicUtils from the media library
 * and when it is driven directly. Reads go through makeFavoritesCursor, getSongList and
 * getTotalInfo, newest first, with durations stored in milliseconds and totals reported in
 * seconds.
 */
package com.nortaria.android.dao;

import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.models.PlayListTotalInfo;
import com.nortaria.android.testing.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The favourites playlist: songs from the media store marked as favourite, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    private SharyApplication mApp;

    @Before
    public void setUp() {
        FreshApp.reset();
        mApp = SharyApplication.getContext();
    }

    @Test
    public void songsMarkedFromTheLibraryFillTheFavouritesPlaylist() throws Exception {
        // Installs the test media store so addSampleSongs can insert songs and return their ids.
        HostMedia.install();
        long[] ids = HostMedia.addSampleSongs(mApp);
        // Marking ids[0] then ids[2] lists ids[2] first, and the total is 300000 + 180000 ms = 480
        // s.
        MusicUtils.addSongsToFavorite(mApp, new long[]{ids[0], ids[2]});

        FavoritesStore store = FavoritesStore.getInstance(mApp);
        assertEquals(Arrays.asList("Northern Bells|The Quiet Rooms|300000", "First Light|Ada Harbor|180000"), rows(store));
        assertTotal(2, 480, store.getTotalInfo());

        // the song screen's heart toggles it off again (signed out: nothing goes to the server)
        assertFalse(store.toggleSong(ids[2], "Northern Bells", "Bells", "The Quiet Rooms", 300000));
        assertFalse(store.isFavorite(ids[2]));
        assertTotal(1, 180, store.getTotalInfo());
    }

    @Test
    public void eachSongIsListedOnceAndTotalsFollowEveryChange() {
        FavoritesStore store = FavoritesStore.getInstance(mApp);
        // Three songs: 180000 + 240000 + 200000 ms = 620 s.
        store.add(1, "One", "A", "X", 180000);
        store.add(2, "Two", "A", "X", 240000);
        store.add(3, "Three", "B", "Y", 200000);
        assertTotal(3, 620, store.getTotalInfo());

        // marking again moves it to the top without a second row
        store.add(1, "One", "A", "X", 180000);
        assertArrayEquals(new long[]{1, 3, 2}, store.getSongList());
        assertTotal(3, 620, store.getTotalInfo());

        // a tag edit renames it in place
        store.updateSong(2, "Two (live)", "X", "A", false);
        assertEquals("Two (live)|X|240000", rows(store).get(2));

        // Removing song 3 leaves 180 + 240 = 420 s.
        store.remove(3);
        assertTotal(2, 420, store.getTotalInfo());
        // A negative id is refused with false and leaves the list unchanged.
        assertFalse(store.add(-1, "Stream", "", "", 1000));
        assertArrayEquals(new long[]{1, 2}, store.getSongList());
    }

    private static List<String> rows(FavoritesStore store) {
        List<String> rows = new ArrayList<>();
        Cursor c = store.makeFavoritesCursor();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)) + "|"
                    + c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)) + "|"
                    + c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
        }
        c.close();
        return rows;
    }

    /**
     * getCnt is the number of songs and getTotalDuration is in seconds.
     */
    private static void assertTotal(int count, long seconds, PlayListTotalInfo info) {
        assertEquals(count, info.getCnt());
        assertEquals(seconds, info.getTotalDuration());
    }
}
