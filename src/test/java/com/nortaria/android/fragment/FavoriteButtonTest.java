/*
 * Runs one signed-in member's session end to end: start a song from the Songs tab, tap the
 * player's heart, and check the local favourites store, the backend's favourite list and the open
 * Favorites playlist after each tap. Playback, Backend and Social supply the player, the server
 * and the member. Launcher.settle and the Wait and Services helpers run after each step so
 * asynchronous work finishes before asserting.
 */
package com.nortaria.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylist;
import com.nortaria.android.fragment.library.playlist.FragmentLibrarySystemPlaylistSongs;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.testing.Services;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The heart on the player, for a signed-in member: the favourites playlist and the backend follow it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteButtonTest {

    @Test
    public void theHeartAddsAndRemovesTheSongInTheFavoritesAndOnTheBackend() throws Exception {
        // playback.songs[1] is the media id of the song titled Salt Road, the one started below.
        Playback playback = Playback.start();
        Backend.start();
        Social.Member ana = Social.join("Ana");
        HomeActivity home = Social.openHome(ana);
        // Used with until to wait for the backend change after each tap.
        Services services = new Services();
        RecyclerView songs = Social.openTab(home, "Songs", FragmentLibraryAllSongs.class).getRecyclerView();
        Social.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Wait.until("playing Salt Road", () -> MusicUtils.getCurrentAudioId() == playback.songs[1]);
        // the player takes the song it toggles from the info it loads for the panel
        Wait.until("Salt Road on the panel", () -> "Salt Road".contentEquals(
                ((android.widget.TextView) home.findViewById(R.id.pane_play_title)).getText()));
        ((SlidingUpPanelLayout) home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // The panel is expanded and settled before the lookup, so the heart is found in the
        // expanded player holder.
        Launcher.settle(home);
        // The same heart view is reused for the second tap.
        View heart = home.findViewById(R.id.player_holder).findViewById(R.id.btnFavorite);

        // The first tap stores the playing song locally at once; the backend list changes later,
        // so it is polled.
        heart.performClick();
        Launcher.settle(home);
        assertArrayEquals(new long[]{playback.songs[1]}, FavoritesStore.getInstance(home).getSongList());
        services.until("favourite on the backend", () -> favorites(ana).length() == 1);
        assertEquals("Salt Road", favorites(ana).getJSONObject(0).getString("title"));
        // local_id on the backend must equal the song's media store id.
        assertEquals(playback.songs[1], favorites(ana).getJSONObject(0).getLong("local_id"));
        ((SlidingUpPanelLayout) home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // Collapsing the panel lets the test reach the Playlists tab.
        Launcher.settle(home);
        RecyclerView playlists = Social.openTab(home, "Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Social.row(playlists, R.id.txtTitle, "Favorites").performClick();
        Launcher.settle(home);
        // The Favorites screen is the top fragment after the row click; its list is kept so the
        // second tap's effect can be seen on it.
        RecyclerView list = ((FragmentLibrarySystemPlaylistSongs) com.nortaria.android.testing.SignedInHome.top(home)).getRecyclerView();
        assertEquals(Arrays.asList("Salt Road"), Library.texts(list, R.id.txtTitle));

        // a second tap takes it out of both, and the open playlist drops its row
        ((SlidingUpPanelLayout) home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Launcher.settle(home);
        // Second tap on the same view, with the panel expanded again.
        heart.performClick();
        Launcher.settle(home);
        assertEquals(0, FavoritesStore.getInstance(home).getSongList().length);
        services.until("favourite gone from the backend", () -> favorites(ana).length() == 0);
        // The same list, still open, must drop the row without being reopened.
        assertEquals(Arrays.asList(), Library.texts(list, R.id.txtTitle));
    }

    private static JSONArray favorites(Social.Member m) throws Exception {
        // Fetches the member's favourites from the backend by mem_idx and returns its list array.
        return Social.get(R.string.url_music_favorite_list, "mem_idx", m.idx).getJSONArray("list");
    }
}
