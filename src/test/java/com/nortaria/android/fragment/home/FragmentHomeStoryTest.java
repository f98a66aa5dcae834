/*
 * Checks the Home Stories tab as Ana sees it after following Ben, who has posted 21 stories. setUp
 * resets the app and backend, installs sample songs and signs up both members. The single test
 * then drives one shared list through every check in turn: newest-first order with an ad row,
 * paging in a second page, liking and unliking, and deleting. feedIdOf links a row on screen to
 * its Story so the test can ask the backend about that story's like count.
 */
package com.nortaria.android.fragment.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.home.HomeStoryAdapter;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.models.Story;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Stories tab of Home, read by Ana, who follows Ben.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeStoryTest {

    private Social.Member mAna;
    private Social.Member mBen;

    /**
     * Runs before each test, so each test starts from a reset app and a running backend with both
     * members signed up.
     */
    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        HostMedia.install();
        HostMedia.addSampleSongs(RuntimeEnvironment.getApplication());
        mAna = Social.join("Ana");
        mBen = Social.join("Ben");
    }

    @Test
    public void feedListsNewestFirstPagesLikesAndDeletes() throws Exception {
        // Ben posts first. With Ana's own story this makes 22 stories, more than one page holds.
        Social.actAs(mBen);
        for (int i = 1; i <= 21; i++) {
            Social.postStory("ben " + i);
        }
        Social.actAs(mAna);
        // The "Y" follow flag makes Ben's stories part of Ana's feed.
        Social.get(R.string.url_follow, "mem_idx", mBen.idx, "follow", "Y");
        // Keeps the feed id of Ana's story so the backend can be asked about it once it is
        // deleted.
        String anaFeed = Social.postStory("ana says hi");

        HomeActivity home = Social.openHome(mAna);
        FragmentHomeStory stories = Social.openTab(home, "Stories", FragmentHomeStory.class);
        RecyclerView list = stories.getRecyclerView();
        Wait.until("stories listed", () -> list.getAdapter().getItemCount() > 0);
        // Lets pending work on the activity finish so the rows are bound before their texts are
        // read.
        Launcher.settle(home);

        // newest first, an ad row after the first story of the page
        assertEquals(Arrays.asList("ana says hi", "", "ben 21", "ben 20"),
                Social.texts(list, R.id.txtLabel3).subList(0, 4));
        // The ad view is the first child of the list's second row, the one whose label text is
        // empty above.
        View ad = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertTrue(String.valueOf(ad), ad instanceof AdView);
        // 21 items is 20 stories plus one ad row, so the first page holds 20 of the 22 stories.
        assertEquals(21, list.getAdapter().getItemCount());

        // the end of the first page brings the second, with its own ad row
        Wait.until("second page", () -> {
            // Each pass scrolls toward the end to trigger the next page. 24 items is all 22
            // stories plus one ad row for each of the two pages.
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 24;
        });
        Launcher.settle(home);
        // Scrolls again so the oldest row, "ben 1", is laid out and its text can be read.
        list.scrollBy(0, 5000);
        assertTrue(Social.texts(list, R.id.txtLabel3).contains("ben 1"));

        // like and unlike another's story
        list.scrollToPosition(0);
        Launcher.settle(home);
        // A one-pixel scroll after jumping back to the top makes the list lay out its top rows
        // again before they are searched.
        list.scrollBy(0, 1);
        String ben21Feed = feedIdOf(list, "ben 21");
        View ben21 = Social.row(list, R.id.txtLabel3, "ben 21");
        Button likes = (Button) ben21.findViewById(R.id.btnLikes);
        // At zero likes the count button is hidden. It appears after the first like and reads in
        // the singular form for 1.
        assertEquals(View.GONE, likes.getVisibility());
        ben21.findViewById(R.id.btnLike).performClick();
        Launcher.settle(home);
        assertEquals(View.VISIBLE, likes.getVisibility());
        assertEquals(home.getString(R.string.format_likes_singular, 1), likes.getText().toString());
        // Waits until the backend's like_cnt for the story matches the like shown on screen.
        Wait.until("like stored", () -> Social.get(R.string.url_newsfeed_info, "feed_id", ben21Feed)
                .getJSONObject("data").getInt("like_cnt") == 1);
        // Looks the row up again instead of reusing ben21, since the list may have rebound its
        // rows after the like.
        Button like = (Button) Social.row(list, R.id.txtLabel3, "ben 21").findViewById(R.id.btnLike);
        assertEquals(home.getString(R.string.button_unlike), like.getText().toString());
        like.performClick();
        Launcher.settle(home);
        assertEquals(View.GONE, Social.row(list, R.id.txtLabel3, "ben 21").findViewById(R.id.btnLikes).getVisibility());
        Wait.until("unlike stored", () -> Social.get(R.string.url_newsfeed_info, "feed_id", ben21Feed)
                .getJSONObject("data").getInt("like_cnt") == 0);

        // only the owner's story offers delete; deleting removes it here and on the backend
        assertEquals(View.GONE, Social.row(list, R.id.txtLabel3, "ben 21").findViewById(R.id.btnDelete).getVisibility());
        View mine = Social.row(list, R.id.txtLabel3, "ana says hi");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btnDelete).getVisibility());
        mine.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("story removed", () -> !Social.texts(list, R.id.txtLabel3).contains("ana says hi"));
        // Once the story is deleted, the info request for its feed id reports success as false.
        assertFalse(Social.get(R.string.url_newsfeed_info, "feed_id", anaFeed).getBoolean("success"));
    }

    /**
     * Maps the row showing the text to its adapter position and reads the feed id from the Story
     * the adapter holds there.
     */
    private static String feedIdOf(RecyclerView list, String text) {
        View row = Social.row(list, R.id.txtLabel3, text);
        return ((Story) ((HomeStoryAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(row))).getFeedId();
    }
}
