/*
 * Drives the song picker through NaviUtils.showMusicSearchDialog in three settings and records in
 * mChosen every list of songs it hands back, which the assertions then inspect. Each test opens
 * the fixture library and then the picker. It types a keyword into the picker's SearchView and
 * lets the UI settle so the filtered rows are bound. It then taps a row by its title and settles
 * again, so the callback and the picker's closing have both run. On Home the picker is found as
 * the top fragment; on another activity it is a DialogFragment looked up by its tag.
 */
package com.nortaria.android.fragment.library;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.models.Song;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The song picker as the screens that need one song open it (NaviUtils.showMusicSearchDialog). */
@RunWith(RobolectricTestRunner.class)
public class SongSelectorTest {

    /**
     * One entry per callback, each holding the songs picked in that call. JUnit makes a fresh
     * instance for each test, so the list starts empty every time.
     */
    private final List<List<Song>> mChosen = new ArrayList<>();

    @Test
    public void onHomeItShowsRecentSongsThenSearchHitsAndReturnsTheTappedOne() throws Exception {
        Library l = Library.open();
        Library.row(l.openTab("Songs", FragmentLibraryAllSongs.class).getRecyclerView(), R.id.txtTitle, "Salt Road").performClick();
        // Playing a song first fills the recent-songs store, which is what the picker lists before
        // a keyword is typed. Waiting for exactly one entry keeps the later list check fixed.
        Wait.until("Salt Road played", () -> RecentSongStore.getInstance(l.home).getSongList().length == 1);

        NaviUtils.showMusicSearchDialog(l.home, FragmentLibrarySongSelector.Mode.SINGLE, mChosen::add);
        FragmentLibrarySongSelector picker = l.top(FragmentLibrarySongSelector.class);
        RecyclerView list = picker.getRecyclerView();
        // before a keyword: the songs played last
        assertEquals(Arrays.asList("Salt Road"), Library.texts(list, R.id.txtTitle));
        // a keyword matches titles, artists and albums
        Library.find(l.home.getWindow().getDecorView(), SearchView.class).setQuery("cora", false);
        // Settling after setQuery lets the filtered results reach the list before its rows are
        // read.
        l.settle();
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(list, R.id.txtTitle));
        Library.row(list, R.id.txtTitle, "Night Train").performClick();
        l.settle();

        assertEquals(1, mChosen.size());
        assertEquals(1, mChosen.get(0).size());
        // The id is checked against the fixture's fifth song, so a match on the title alone would
        // not pass.
        assertEquals(l.songs[4], mChosen.get(0).get(0).mSongId);
        assertEquals("Night Train", mChosen.get(0).get(0).mSongName);
        assertFalse("picker still open", l.top() instanceof FragmentLibrarySongSelector);
    }

    @Test
    public void aSecondTapBeforeThePickerClosesHandsOnThatSongAlone() throws Exception {
        Library l = Library.open();
        NaviUtils.showMusicSearchDialog(l.home, FragmentLibrarySongSelector.Mode.SINGLE, mChosen::add);
        RecyclerView list = l.top(FragmentLibrarySongSelector.class).getRecyclerView();
        Library.find(l.home.getWindow().getDecorView(), SearchView.class).setQuery("cora", false);
        l.settle();
        Library.row(list, R.id.txtTitle, "Blue Hour").performClick();
        // Both taps happen before any settling, so the picker is still shown for the second tap.
        Library.row(list, R.id.txtTitle, "Night Train").performClick();
        l.settle();

        // Two callbacks, and the second holds only one song, so a selection does not carry over
        // from the earlier tap.
        assertEquals(2, mChosen.size());
        assertEquals(1, mChosen.get(1).size());
        assertEquals("Night Train", mChosen.get(1).get(0).mSongName);
    }

    @Test
    public void elsewhereItOpensAsADialogThatClosesWithTheChoice() throws Exception {
        Library l = Library.open();
        AppCompatActivity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NaviUtils.showMusicSearchDialog(other, FragmentLibrarySongSelector.Mode.SINGLE, mChosen::add);
        Launcher.settle(other);
        // Away from Home the picker is shown as a dialog under this tag, and its views live in the
        // dialog's own window, not the activity's.
        DialogFragment dialog = (DialogFragment) other.getSupportFragmentManager().findFragmentByTag("library_song_select");
        View window = dialog.getDialog().getWindow().getDecorView();
        Library.find(window, SearchView.class).setQuery("bells", false);
        Launcher.settle(other);
        RecyclerView list = Library.find(window, RecyclerView.class);
        // The hits can arrive after the settle, so the test waits for the list to show the single
        // match before tapping it.
        Wait.until("hit listed", () -> Library.texts(list, R.id.txtTitle).equals(Arrays.asList("Northern Bells")));
        Library.row(list, R.id.txtTitle, "Northern Bells").performClick();
        Launcher.settle(other);

        assertEquals(l.songs[2], mChosen.get(0).get(0).mSongId);
        // A null lookup shows the dialog was removed from the fragment manager after the choice.
        assertNull("dialog still there", other.getSupportFragmentManager().findFragmentByTag("library_song_select"));
    }
}
