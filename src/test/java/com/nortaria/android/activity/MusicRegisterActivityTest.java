/*
 * Registers songs that the backend does not know yet, starting from the expanded player panel on
 * Home. A song is registered either by picking an existing remote match or by filling in the form
 * for a new song. setUp starts local playback and the backend, and tearDown finishes Home and
 * stops playback. openRegister clicks the panel's register button, builds MusicRegisterActivity
 * from the intent Home started for a result, and keeps that start in mOpen. returnResult hands the
 * register screen's result code and data back to Home under that same intent, so it must follow
 * openRegister for the same screen.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.FragmentMusicRegisterForm;
import com.nortaria.android.fragment.FragmentMusicRegisterMatchList;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana plays songs the backend doesn't know yet and registers them from the player panel: "Salt Road"
 * by picking the match Ben registered, "First Light" as a new song through the form.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicRegisterActivityTest {

    /**
     * Its songs array holds the local song ids that the register results must echo back as
     * SONG_ID.
     */
    private Playback mPlayback;
    /**
     * Set only inside the tests, so tearDown checks it for null in case a test failed before Home
     * opened.
     */
    private HomeActivity mHome;
    /** The last start of the register screen, that its result answers. */
    private ShadowActivity.IntentForResult mOpen;

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        Backend.start();
    }

    @After
    public void tearDown() {
        if (mHome != null) {
            mHome.finish();
        }
        mPlayback.stop();
    }

    @Test
    public void unknownSongsAreRegisteredByMatchOrByFormAndThePanelShowsThem() throws Exception {
        // Ben registers two songs first so that Ana's searches have matches: Salt Road matches by
        // title, and Harbor Lights by Ada Harbor matches only by artist.
        Social.Member ana = Social.join("Ana");
        Social.Member ben = Social.join("Ben");
        Social.actAs(ben);
        // Ben's remote id for Salt Road is kept, because picking his match must link Ana's local
        // song to exactly this id.
        long bens = Social.post(R.string.url_music_add, "local_id", 5, "title", "Salt Road", "artist", "A. Harbor",
                "album", "", "year", "", "lyrics", "", "filename", "salt", "filesize", 99).getLong("music_id");
        Social.post(R.string.url_music_add, "local_id", 6, "title", "Harbor Lights", "artist", "Ada Harbor",
                "album", "", "year", "", "lyrics", "", "filename", "lights", "filesize", 98);

        mHome = Social.openHome(ana);
        RecyclerView songs = Social.openTab(mHome, "Songs", FragmentLibraryAllSongs.class).getRecyclerView();
        // The sample library has three songs; the wait makes sure the list is filled before a row
        // is tapped.
        Wait.until("songs listed", () -> HomeScreen.texts(songs, R.id.txtTitle).size() == 3);
        HomeScreen.row(songs, "Salt Road").performClick();
        // Paused so the panel keeps showing Salt Road while the register screen is open.
        pause();
        ((SlidingUpPanelLayout) mHome.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Settling after the panel expands lets the register button's visibility be worked out
        // before it is checked.
        Launcher.settle(mHome);
        View register = mHome.findViewById(R.id.btnRegisterSong);
        Wait.until("register offered", register::isShown);

        // pick the match
        MusicRegisterActivity picker = openRegister(register);
        // matchList waits for the match list fragment, because the same container later holds the
        // form.
        ListView matches = matchList(picker);
        Wait.until("matches", () -> rowTexts(matches).size() == 2);
        // Only the two rows that have a subtitle count; the add-new header row is left out of
        // rowTexts.
        assertEquals("[Salt Road / A. Harbor, Harbor Lights / Ada Harbor]", rowTexts(matches).toString());
        // The row at position 1 is expected to be Salt Road by A. Harbor; the result checked below
        // must carry bens as REMOTE_SONG_ID.
        matches.performItemClick(matches.getChildAt(1), 1, 0);
        // Saving from the menu ends the picker with a result, so isFinishing must already be true
        // afterwards.
        assertTrue(shadowOf(picker).clickMenuItem(R.id.action_save));
        // songs[1] is the local id of Salt Road in the playback, which the result must return as
        // SONG_ID.
        long saltRoad = mPlayback.songs[1];
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(saltRoad, result.getLongExtra("SONG_ID", -1));
        assertEquals(bens, result.getLongExtra("REMOTE_SONG_ID", -1));
        // Besides the result intent, the link from the local song to the remote song is stored, so
        // LocalMusic reads back bens.
        assertEquals(bens, LocalMusic.getRemoteSongId(picker, saltRoad));
        returnResult(picker, result);
        // Once Home gets the result, the panel swaps the register button for like and comment
        // buttons.
        Wait.until("registered on the panel", () -> mHome.findViewById(R.id.btnLike).isShown());
        assertTrue(!register.isShown() && mHome.findViewById(R.id.btnComment).isShown());

        // a new song through the form
        mHome.findViewById(R.id.btnPanelNext).performClick();
        // Next started playback of another song, so pause again to keep First Light on the panel.
        pause();
        // the queue is the list by title: First Light, Northern Bells, Salt Road; next wraps around
        Wait.until("First Light unregistered", () -> "First Light".equals(text(mHome, R.id.pane_play_title)) && register.isShown());
        MusicRegisterActivity former = openRegister(register);
        ListView none = matchList(former);
        // only the artist matches
        Wait.until("matches", () -> rowTexts(none).equals(Collections.singletonList("Harbor Lights / Ada Harbor")));
        // The add-new button sits inside the match list and swaps the container's fragment for the
        // form.
        none.findViewById(R.id.btnAddNew).performClick();
        Launcher.settle(former);
        FragmentMusicRegisterForm form = (FragmentMusicRegisterForm) former.getSupportFragmentManager()
                .findFragmentById(R.id.containterFrameLayout);
        // The form starts filled with the playing song's title and artist, so OK can be pressed
        // without typing.
        assertEquals("First Light", ((EditText) form.getView().findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Ada Harbor", ((EditText) form.getView().findViewById(R.id.txtArtist)).getText().toString());
        form.getView().findViewById(R.id.btnOK).performClick();
        Wait.until("registered", former::isFinishing);
        Intent added = shadowOf(former).getResultIntent();
        long firstLight = mPlayback.songs[0];
        assertEquals(firstLight, added.getLongExtra("SONG_ID", -1));
        long newId = added.getLongExtra("REMOTE_SONG_ID", -1);
        // Reads the new song back from the backend to prove that the form's values were stored
        // under the returned id.
        JSONObject info = Social.get(R.string.url_music_info, "music_id", newId).getJSONObject("data");
        assertEquals("First Light", info.getString("title"));
        assertEquals("Ada Harbor", info.getString("artist"));
        returnResult(former, added);
        Wait.until("registered on the panel", () -> mHome.findViewById(R.id.btnLike).isShown());
    }

    /** A blank title is refused; leaving without a choice keeps the song unregistered on the panel. */
    @Test
    public void aBlankFormIsRefusedAndLeavingKeepsTheSongUnregistered() throws Exception {
        // Nobody registers anything here, so every sample song is unregistered and the register
        // button is offered.
        Social.Member ana = Social.join("Ana");
        mHome = Social.openHome(ana);
        RecyclerView songs = Social.openTab(mHome, "Songs", FragmentLibraryAllSongs.class).getRecyclerView();
        Wait.until("songs listed", () -> HomeScreen.texts(songs, R.id.txtTitle).size() == 3);
        HomeScreen.row(songs, "Northern Bells").performClick();
        pause();
        ((SlidingUpPanelLayout) mHome.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Launcher.settle(mHome);
        View register = mHome.findViewById(R.id.btnRegisterSong);
        Wait.until("register offered", register::isShown);

        MusicRegisterActivity a = openRegister(register);
        matchList(a).findViewById(R.id.btnAddNew).performClick();
        Launcher.settle(a);
        View form = a.getSupportFragmentManager().findFragmentById(R.id.containterFrameLayout).getView();
        EditText title = (EditText) form.findViewById(R.id.txtTitle);
        // A title of spaces only must be refused just like an empty title.
        title.setText("   ");
        form.findViewById(R.id.btnOK).performClick();
        Launcher.settle(a);
        // The refusal appears as an error on the title field, and the screen stays open.
        assertEquals(a.getString(R.string.msg_input_title), String.valueOf(title.getError()));
        assertFalse(a.isFinishing());
        // Searching the backend for the song returns no entries, so nothing was sent.
        assertEquals(0, Social.get(R.string.url_music_search, "title", "Northern Bells", "artist", "The Quiet Rooms")
                .getJSONArray("list").length());

        // back to the matches, and out
        a.onBackPressed();
        // The first back press leaves the form for the match list, and the second one finishes the
        // screen.
        Launcher.settle(a);
        a.onBackPressed();
        Launcher.settle(a);
        assertTrue(a.isFinishing());
        // Leaving without a choice sets RESULT_CANCELED, which returnResult passes to Home with no
        // data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        returnResult(a, null);
        // After the cancelled result, the panel still offers registering and shows no like button.
        assertTrue(register.isShown());
        assertFalse(mHome.findViewById(R.id.btnLike).isShown());
    }

    /** Paused, so that the sample song stays the one shown while the user registers it. */
    private void pause() {
        // Settling first lets the earlier tap start playback, so isPlaying reflects it.
        Launcher.settle(mHome);
        // The button toggles, so it is clicked only while playing; clicking it when already paused
        // would start playback again.
        if (MusicUtils.isPlaying()) {
            mHome.findViewById(R.id.btnPanelPlayStop).performClick();
            Launcher.settle(mHome);
        }
    }

    private MusicRegisterActivity openRegister(View register) {
        register.performClick();
        // The register button starts the screen for a result; Robolectric records that start
        // instead of running the activity, so the test builds it from the recorded intent.
        ShadowActivity.IntentForResult open = shadowOf(mHome).getNextStartedActivityForResult();
        // Kept for returnResult, which must answer Home under the same intent that started the
        // screen.
        mOpen = open;
        return Robolectric.buildActivity(MusicRegisterActivity.class, open.intent).setup().get();
    }

    private void returnResult(Activity from, Intent data) {
        // The result code comes from the register screen itself, such as RESULT_CANCELED after a
        // back press, and data may be null.
        shadowOf(mHome).receiveResult(mOpen.intent, shadowOf(from).getResultCode(), data);
        Launcher.settle(mHome);
    }

    private static ListView matchList(MusicRegisterActivity a) {
        // The fragment in the container may still be switching; casting before the match list is
        // in place would fail.
        Wait.until("match list", () -> a.getSupportFragmentManager().findFragmentById(R.id.containterFrameLayout)
                instanceof FragmentMusicRegisterMatchList);
        Launcher.settle(a);
        return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.containterFrameLayout)
                .getView().findViewById(R.id.listview);
    }

    /** "title / artist" of each match row shown (the "add new" header row left out). */
    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only match rows have a subtitle view, so this test drops the add-new header row.
            if (row.findViewById(R.id.txtSubtitle) != null) {
                out.add(text(row, R.id.txtTitle) + " / " + text(row, R.id.txtSubtitle));
            }
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
