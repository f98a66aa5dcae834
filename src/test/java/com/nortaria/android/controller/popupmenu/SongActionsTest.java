/*
 * Opens the home screen through the HomeScreen harness for each test and closes it afterwards,
 * then works the Songs list's row menus and the player's menu. The single test runs its actions in
 * order, and each step builds on the queue, favourites and playlist state left by the steps before
 * it. The menu helper opens a row's submenu by title and taps an item through the harness.
 */
package com.nortaria.android.controller.popupmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.fragment.library.FragmentLibraryArtist;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylistSelect;
import com.nortaria.android.host.HostMedia;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the row menu of a song in the library and the player's menu do. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

    private HomeScreen mScreen;
    /**
     * The Songs tab's list, used to find rows by their title.
     */
    private RecyclerView mSongs;
    private long[] s;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
        s = mScreen.playback.songs; // First Light, Salt Road, Northern Bells
        mSongs = mScreen.songsList();
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void songMenusQueueFavourPlaylistShowArtistSendAndDelete() throws Exception {
        // Only the first song is queued, so the menu actions below grow the queue from one entry.
        MusicUtils.playAll(mScreen.home, new long[]{s[0]}, 0);
        mScreen.click(R.id.btnPanelPlayStop);
        menu("Northern Bells", R.id.action_music_add_queue);
        // Play next puts s1 right after the current s0 and ahead of the queued s2, giving [s0, s1,
        // s2].
        menu("Salt Road", R.id.action_music_play_next);
        assertArrayEquals(new long[]{s[0], s[1], s[2]}, MusicUtils.getQueue());

        menu("Salt Road", R.id.action_music_add_to_favorite);
        assertTrue(FavoritesStore.getInstance(mScreen.home).isFavorite(s[1]));

        long playlist = MusicUtils.createPlaylist(mScreen.home, "Bells");
        // Add to playlist opens the playlist picker as the top fragment. The song is written only
        // after the playlist is tapped and action_save is chosen.
        menu("Northern Bells", R.id.action_music_add_to_playlist);
        RecyclerView playlists = ((FragmentLibraryPlaylistSelect) mScreen.top()).getRecyclerView();
        Wait.until("playlists listed", () -> HomeScreen.texts(playlists, R.id.txtTitle).contains("Bells"));
        HomeScreen.row(playlists, "Bells").performClick();
        mScreen.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Launcher.settle(mScreen.home);
        assertArrayEquals(new long[]{s[2]}, MusicUtils.getSongListForPlaylist(mScreen.home, playlist));

        menu("First Light", R.id.action_music_send_file);
        // Send file starts a chooser that wraps an ACTION_SEND carrying the song's content URI.
        Intent chooser = shadowOf(mScreen.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + s[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a song's artwork is the picture embedded in its file; the host's media retriever reads
        // none, so the user is told the song has no artwork
        menu("First Light", R.id.action_music_wallpaper);
        assertEquals(mScreen.home.getString(R.string.msg_wallpaper_no_artwork), ShadowToast.getTextOfLatestToast());

        // the player's menu leads to the playing song's artist
        mScreen.home.findViewById(R.id.player_holder).findViewById(R.id.btnMenu).performClick();
        mScreen.choose(R.id.action_music_go_to_artist);
        assertTrue(mScreen.top() instanceof FragmentLibraryArtist);
        // The artist screen receives the playing song's artist in its "name" argument.
        assertEquals("Ada Harbor", mScreen.top().getArguments().getString("name"));
        // Going back returns to the Songs list so its row menus can be used again.
        mScreen.home.onBackPressed();
        Launcher.settle(mScreen.home);

        // deleting asks first; cancel keeps the file, yes deletes it
        File file = new File(HostMedia.musicDirectory(), "salt_road.wav");
        menu("Salt Road", R.id.action_music_delete_file);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.settle(mScreen.home);
        assertTrue(file.exists());
        menu("Salt Road", R.id.action_music_delete_file);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle(mScreen.home);
        assertFalse(file.exists());
        // A confirmed delete also drops the song from favourites, the play queue and the listed
        // rows.
        assertFalse(FavoritesStore.getInstance(mScreen.home).isFavorite(s[1]));
        assertArrayEquals(new long[]{s[0], s[2]}, MusicUtils.getQueue());
        assertFalse(HomeScreen.texts(mSongs, R.id.txtTitle).contains("Salt Road"));
    }

    /**
     * Opens the submenu of the row titled song and taps item. Settling first lets the popup appear
     * before choosing.
     */
    private void menu(String song, int item) {
        HomeScreen.row(mSongs, song).findViewById(R.id.btnSubmenu).performClick();
        Launcher.settle(mScreen.home);
        mScreen.choose(item);
    }
}
