/*
 * Checks the Home Trending tab, which lists members' current songs, a video story and newly added
 * music. It also checks that a TRENDING_NEW push, delivered through GcmIntentService, adds or
 * keeps listeners in that list. Helpers act on the backend as whichever member was last set with
 * Social.actAs: listen reports a song as playing or finished, and player reads that member's row
 * from the trending reply. push wraps such a row the way GCM hands it to the service. shown
 * collects every text the list can show, so the assertions only check membership and never order.
 */
package com.nortaria.android.fragment.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.gcm.GcmIntentService;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Ana's Trending tab: Ben listening live, a video story, new music; then Cleo starts a song and the
 * TRENDING_NEW push adds her.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTrendingTest {

    /**
     * Runs before each test, giving every test a reset app, a running backend and the sample
     * songs. Each test signs up its own members.
     */
    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        HostMedia.install();
        HostMedia.addSampleSongs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void trendingListsListenersVideosAndMusicAndTakesThePush() throws Exception {
        Social.Member ana = Social.join("Ana");
        Social.Member ben = Social.join("Ben");
        Social.Member cleo = Social.join("Cleo");
        Social.actAs(ben);
        // Adds a song to Ben's music so it can appear as new music. The blank album, year and
        // lyrics fields are still sent.
        Social.post(R.string.url_music_add, "local_id", 7, "title", "Tidewater", "artist", "Mara Lind",
                "album", "", "year", "", "lyrics", "", "filename", "tidewater", "filesize", 1234);
        listen("Tidewater", "Mara Lind", true);
        // A story with a video attachment. attach_data is a JSON string whose title should show as
        // the video's label.
        Social.post(R.string.url_newsfeed_add, "message", "watch", "attach_type", "youtube",
                "attach_data", "{\"id\":\"v1\",\"title\":\"Live at the Pier\",\"photo\":\"\"}");

        HomeActivity home = Social.openHome(ana);
        FragmentHomeTrending trending = Social.openTab(home, "Trending", FragmentHomeTrending.class);
        // Waits for Ben's row, because the tab fills in only after the trending data arrives.
        Wait.until("trending shown", () -> shown(trending).contains("Ben"));
        Launcher.settle(home);
        List<String> shown = shown(trending);
        // A listener's song shows as artist and title joined by a hyphen.
        assertTrue(shown.toString(), shown.contains("Mara Lind-Tidewater"));
        // Either the video's title or the story's message counts as showing the video story.
        assertTrue(shown.toString(), shown.contains("Live at the Pier") || shown.contains("watch"));
        assertTrue(shown.toString(), shown.contains("Tidewater"));
        // Cleo has not played anything yet, so she is absent until the push below arrives.
        assertFalse(shown.contains("Cleo"));

        // Cleo starts a song; the backend would push her to trending viewers
        Social.actAs(cleo);
        listen("Salt Road", "Ada Harbor", true);
        // Builds the push from Cleo's own row in the backend's trending reply, so it has the same
        // shape a real push would.
        push(home, player(cleo));
        Wait.until("pushed listener shown", () -> shown(trending).contains("Ada Harbor-Salt Road"));
    }

    /**
     * Dov and Eli both report a song already played to its end. A later push about Eli with an
     * empty end must not remove either of them.
     */
    @Test
    public void playersWhoStoppedStayListedWhenAPushBringsOneWithoutAnEnd() throws Exception {
        Social.Member fay = Social.join("Fay");
        Social.Member dov = Social.join("Dov");
        Social.Member eli = Social.join("Eli");
        Social.actAs(dov);
        listen("Low Tide", "Ora Vale", false);
        Social.actAs(eli);
        listen("Gull Song", "Ivo Strand", false);

        HomeActivity home = Social.openHome(fay);
        FragmentHomeTrending trending = Social.openTab(home, "Trending", FragmentHomeTrending.class);
        Wait.until("stopped players shown", () -> shown(trending).containsAll(Arrays.asList("Dov", "Eli")));
        // Eli has stopped: the push about him carries no end
        push(home, player(eli).put("end", ""));
        Launcher.settle(home);
        List<String> shown = shown(trending);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Dov", "Ora Vale-Low Tide", "Eli", "Ivo Strand-Gull Song")));
    }

    /** The member's row in the backend's trending reply, as a TRENDING_NEW push carries it. */
    private static JSONObject player(Social.Member m) throws Exception {
        // Asks the backend for the trending list with language "en" and an empty country, then
        // picks the row whose mem_idx matches the member. It fails the test if there is no such
        // row.
        JSONArray players = Social.get(R.string.url_trending_connect, "lang", "en", "country", "").getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getLong("mem_idx") == m.idx) {
                return players.getJSONObject(i);
            }
        }
        throw new AssertionError("no trending row for " + m.name);
    }

    /** The backend's TRENDING_NEW push about the player, as GCM hands it on. */
    private static void push(HomeActivity home, JSONObject player) throws Exception {
        // The player row goes in as a JSON string inside the push, not as a nested object.
        JSONObject push = new JSONObject().put("type", "TRENDING_NEW").put("data", player.toString());
        // The intent is explicit, so it reaches GcmIntentService directly. The push text travels
        // in the "data" extra, beside the "kind" extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(home, GcmIntentService.class);
        intent.putExtra("kind", "noti");
        intent.putExtra("data", push.toString());
        // Creates the service and calls onStartCommand once with flags 0 and start id 1. The push
        // is handled inside this call.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Every row's texts, scrolling the list through. */
    private static List<String> shown(FragmentHomeTrending trending) {
        // For each adapter position, the list scrolls there, then is measured and laid out again
        // at its current size so that row is attached before its texts are read. Rows that stay
        // visible across several positions are collected more than once.
        android.support.v7.widget.RecyclerView list = trending.getRecyclerView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            out.addAll(allTexts(list));
        }
        // Scrolls back to the top so later checks start from the first row.
        list.scrollToPosition(0);
        return out;
    }

    /**
     * The member now acted as plays a song, sharing it with trending, as the player reports it; not
     * playing, the song has just been played to its end.
     */
    private static void listen(String title, String artist, boolean playing) {
        // Reports the acting member's player to the backend with joinTrending "Y". When not
        // playing, position equals duration (both 180000), marking the song as played to its end.
        Social.get(R.string.url_music_update_current, "id", 3, "music_id", -1, "title", title, "artist", artist,
                "isplaying", playing ? "Y" : "N", "duration", 180000, "position", playing ? 0 : 180000, "joinTrending", "Y",
                "city", "", "state", "", "country_code", "", "lat", 0, "lng", 0);
    }

    /**
     * Walks the view tree depth first. A TextView, including subclasses such as Button, adds its
     * text. A group adds its children's texts in child order. Any other view adds nothing.
     */
    private static List<String> allTexts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(allTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
