/*
 * A Robolectric test of the Last added system playlist's period filter. It adds a song to the home
 * screen's library, sets its DATE_ADDED ten days back, and checks that the song is listed under
 * the default period and drops out once one week is chosen from the filter dialog. setUp opens a
 * fresh HomeScreen and tearDown closes it.
 */
package com.nortaria.android.fragment.library.playlist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.host.WavFiles;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Last added" holds the songs added within the period the user chooses (four weeks at first). */
@RunWith(RobolectricTestRunner.class)
public class LastAddedPeriodTest {

    /**
     * Opened in setUp and closed in tearDown, so every test starts from a new home screen.
     */
    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void aSongAddedTenDaysAgoLeavesLastAddedWhenThePeriodIsOneWeek() throws Exception {
        // addSong returns the new song's media store id, which the update below uses to address
        // that row.
        long old = HostMedia.addSong(mScreen.home, WavFiles.write(new File(HostMedia.musicDirectory(), "old_pier.wav"), 3000, 330),
                "Old Pier", "Ada Harbor", "Morning Tide", 3, 2014);
        ContentValues added = new ContentValues();
        // DATE_ADDED is in seconds, so the current milliseconds are divided by 1000 and 10 × 86400
        // = 864000 seconds is subtracted, which is ten days.
        added.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 10 * 86400);
        mScreen.home.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old), added, null, null);

        RecyclerView playlists = mScreen.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        // The system playlists are listed asynchronously, so the test waits for Last added before
        // tapping it.
        Wait.until("system playlists", () -> HomeScreen.texts(playlists, R.id.txtTitle).contains("Last added"));
        HomeScreen.row(playlists, "Last added").performClick();
        Launcher.settle(mScreen.home);
        FragmentLibrarySystemPlaylistSongs lastAdded = (FragmentLibrarySystemPlaylistSongs) mScreen.top();
        RecyclerView songs = lastAdded.getRecyclerView();
        // Four songs means the three samples plus Old Pier; being the oldest, Old Pier is last, at
        // index 3.
        Wait.until("four songs", () -> HomeScreen.texts(songs, R.id.txtTitle).size() == 4);
        assertEquals("Old Pier", HomeScreen.texts(songs, R.id.txtTitle).get(3));

        // The filter is called directly on the fragment with a RoboMenuItem rather than through
        // the toolbar.
        lastAdded.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lastadded_filter));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 1 week
        Launcher.settle(mScreen.home);
        // The list reloads after the period changes, so the test waits for Old Pier to leave it.
        Wait.until("old song gone", () -> !HomeScreen.texts(songs, R.id.txtTitle).contains("Old Pier"));
        // the sample songs, added in the same second, in any order
        assertEquals(new HashSet<>(Arrays.asList("First Light", "Salt Road", "Northern Bells")),
                new HashSet<>(HomeScreen.texts(songs, R.id.txtTitle)));
    }
}
