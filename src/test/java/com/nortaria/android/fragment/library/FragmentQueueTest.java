/*
 * Checks the play queue shown in Home's right drawer. setUp opens Home, taps Northern Bells in the
 * songs list and presses the panel's play/stop button. The test then shows the queue and checks
 * its order and which song is marked current. After that it reorders the queue with drag steps,
 * removes a song through its row menu, and saves the queue into an existing playlist from the
 * player's menu. drag gets the list's ItemTouchHelper callback and calls onMove and onMoved on it
 * directly, as one handle drag step would.
 */
package com.nortaria.android.fragment.library;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylistSelect;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The queue in Home's right drawer, opened from the player's list button. */
@RunWith(RobolectricTestRunner.class)
public class FragmentQueueTest {

    private HomeScreen mScreen;

    /**
     * Starts playback before each test so there is a queue and a current song.
     */
    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        mScreen.tapSong(mScreen.songsList(), "Northern Bells");
        mScreen.click(R.id.btnPanelPlayStop);
    }

    /**
     * Closes the screen after each test, even when the test fails.
     */
    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void theQueueListsMarksReordersRemovesAndIsSavedAsAPlaylist() throws Exception {
        long[] s = mScreen.playback.songs; // First Light, Salt Road, Northern Bells
        mScreen.home.showRightMenu();
        Launcher.settle(mScreen.home);
        FragmentQueue queue = (FragmentQueue) mScreen.home.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        RecyclerView list = queue.getRecyclerView();
        Wait.until("queue listed", () -> HomeScreen.texts(list, R.id.txtTitle).size() == 3);
        // The queue shows s[0], s[2], s[1], which is not the order of playback.songs.
        assertEquals(Arrays.asList("First Light", "Northern Bells", "Salt Road"), HomeScreen.texts(list, R.id.txtTitle));
        // Only the current song, Northern Bells, shows the picView3 marker.
        assertEquals(View.VISIBLE, HomeScreen.row(list, "Northern Bells").findViewById(R.id.picView3).getVisibility());
        assertEquals(View.GONE, HomeScreen.row(list, "First Light").findViewById(R.id.picView3).getVisibility());

        // drag First Light below Salt Road
        drag(list, 0, 1);
        drag(list, 1, 2);
        Launcher.settle(mScreen.home);
        assertArrayEquals(new long[]{s[2], s[1], s[0]}, MusicUtils.getQueue());
        // Reordering keeps the same current song.
        assertEquals(s[2], MusicUtils.getCurrentAudioId());

        // remove Salt Road through its row menu
        View saltRoad = HomeScreen.row(list, "Salt Road");
        // The message gives the actual position and titles if Salt Road is not at position 1.
        assertEquals("pos " + list.getChildAdapterPosition(saltRoad) + " " + HomeScreen.texts(list, R.id.txtTitle), 1, list.getChildAdapterPosition(saltRoad));
        View btn = saltRoad.findViewById(R.id.btnSubmenu);
        btn.performClick();
        mScreen.choose(R.id.action_music_remove_from_queue);
        // The queue changes at once. The list may update later, hence the wait below.
        assertArrayEquals(new long[]{s[2], s[0]}, MusicUtils.getQueue());
        Wait.until("Salt Road gone", () -> !HomeScreen.texts(list, R.id.txtTitle).contains("Salt Road"));

        // save the queue from the player's menu into a playlist the user has
        long playlist = MusicUtils.createPlaylist(mScreen.home, "Evening");
        mScreen.home.hideRightMenu();
        Launcher.settle(mScreen.home);
        // The drawer is closed first so the player's menu button is clicked on the player itself.
        mScreen.home.findViewById(R.id.player_holder).findViewById(R.id.btnMenu).performClick();
        mScreen.choose(R.id.action_music_save_queue);
        assertTrue(mScreen.top() instanceof FragmentLibraryPlaylistSelect);
        RecyclerView playlists = ((FragmentLibraryPlaylistSelect) mScreen.top()).getRecyclerView();
        Wait.until("playlists listed", () -> HomeScreen.texts(playlists, R.id.txtTitle).contains("Evening"));
        HomeScreen.row(playlists, "Evening").performClick();
        Launcher.settle(mScreen.home);
        // Selecting the playlist is followed by the save action on the top fragment.
        mScreen.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Launcher.settle(mScreen.home);
        // The playlist receives the queue as it stands after the removal, in queue order.
        assertArrayEquals(new long[]{s[2], s[0]}, MusicUtils.getSongListForPlaylist(mScreen.home, playlist));
    }

    /** One step of a drag with the row's handle, as the list's ItemTouchHelper reports it. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // Scans the list's item decorations and keeps the last ItemTouchHelper found.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // Reads ItemTouchHelper's private mCallback field by reflection to reach the list's drag
        // callback.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        RecyclerView.ViewHolder a = list.findViewHolderForAdapterPosition(from);
        RecyclerView.ViewHolder b = list.findViewHolderForAdapterPosition(to);
        // The move has to be possible for a user, either by long press or through the row's drag
        // handle.
        assertTrue(callback.isLongPressDragEnabled() || a.itemView.findViewById(R.id.edit_track_list_item_handle) != null);
        // onMove must accept the move. onMoved then gets the two positions, and the coordinates
        // are passed as 0.
        assertTrue(callback.onMove(list, a, b));
        callback.onMoved(list, a, from, b, to, 0, 0);
    }
}
