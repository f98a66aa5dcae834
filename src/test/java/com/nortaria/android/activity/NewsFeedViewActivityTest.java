/*
 * Robolectric test that walks one story from a Home feed row into the story view and checks that
 * the view's counts follow each change. Three members are created, and the one posting, liking and
 * commenting is switched before each request. The viewer follows the poster before Home opens. The
 * comment-count button on the feed row starts NewsFeedViewActivity, and the test builds it from
 * the captured intent. The viewer then likes the story, opens the likers, adds a comment and
 * deletes it. After each step the pager's tab titles are checked, and after the comment steps the
 * backend's comment_cnt is checked too.
 */
package com.nortaria.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.home.FragmentHomeStory;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana opens Ben's video story from her feed, sees who liked it, comments and deletes her comment.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedViewActivityTest {

    /**
     * Runs before every test: app state is reset before the backend starts, and the media host is
     * installed before sample songs are added to it.
     */
    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        HostMedia.install();
        HostMedia.addSampleSongs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storyShowsAttachmentLikersAndCommentsThatFollowTheCount() throws Exception {
        Social.Member ana = Social.join("Ana");
        Social.Member ben = Social.join("Ben");
        Social.Member cleo = Social.join("Cleo");
        // actAs picks the member whose session the following Social requests use, so each like,
        // comment and follow below is made by the member set just before it.
        Social.actAs(ben);
        // The returned feed_id names the story in every later like, comment and info request.
        // attach_data is a JSON string whose title is expected as the view's txtTitle below.
        String feed = Social.post(R.string.url_newsfeed_add, "message", "my video", "attach_type", "youtube",
                "attach_data", "{\"id\":\"vid42\",\"title\":\"Harbor Session\",\"photo\":\"\"}").getString("feed_id");
        Social.actAs(cleo);
        // The like carries the poster's idx as owner alongside the feed id.
        Social.get(R.string.url_newsfeed_like, "feed_id", feed, "like", "Y", "owner", ben.idx);
        Social.post(R.string.url_newsfeed_comment_add, "feed_id", feed, "owner_id", ben.idx, "comment", "nice one");
        Social.actAs(ana);
        // The viewer follows the poster before Home opens, and the Stories tab below is then
        // expected to list the poster's story.
        Social.get(R.string.url_follow, "mem_idx", ben.idx, "follow", "Y");

        HomeActivity home = Social.openHome(ana);
        RecyclerView list = Social.openTab(home, "Stories", FragmentHomeStory.class).getRecyclerView();
        // The Stories list fills asynchronously, so the test polls until some row's txtLabel3
        // shows the story message.
        Wait.until("story listed", () -> Social.texts(list, R.id.txtLabel3).contains("my video"));
        Social.row(list, R.id.txtLabel3, "my video").findViewById(R.id.btnCommentCnt).performClick();
        // Robolectric records the intent instead of starting the activity, so it is popped from
        // Home's shadow and used to build NewsFeedViewActivity by hand.
        Intent open = shadowOf(home).getNextStartedActivity();
        NewsFeedViewActivity view = Robolectric.buildActivity(NewsFeedViewActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        // The pager turns visible once the story has loaded, and only then are counts and titles
        // read.
        Wait.until("story shown", () -> pager.getVisibility() == View.VISIBLE);
        Launcher.settle(view);

        // Expected values trace back to the setup: the title comes from attach_data, one like from
        // the liker gives "1" and "Likes (1)", and one comment gives "Comments (1)".
        assertEquals("Harbor Session", text(view, R.id.txtTitle));
        assertEquals("my video", text(view, R.id.txtLabel3));
        assertEquals("1", text(view, R.id.btnLikes));
        assertTrue(titles(pager).toString(), titles(pager).containsAll(java.util.Arrays.asList("Comments (1)", "Likes (1)")));

        // Ana likes it too: the likes tab follows
        view.findViewById(R.id.btnLike).performClick();
        // Settling lets the like request finish: the count goes from 1 to 2 and the likes tab
        // title follows it.
        Launcher.settle(view);
        assertEquals("2", text(view, R.id.btnLikes));
        assertTrue(titles(pager).toString(), titles(pager).contains("Likes (2)"));

        // likers
        view.findViewById(R.id.btnLikes).performClick();
        Launcher.settle(view);
        // The likers page may be the pager's last child or sit elsewhere in it, so the liker's
        // name is accepted in either place.
        Wait.until("likers", () -> allTexts(pager.getChildAt(pager.getChildCount() - 1)).contains("Cleo")
                || allTexts(pager).contains("Cleo"));
        // Page 0 is the comments page, whose list and input the next steps use.
        pager.setCurrentItem(0);
        Launcher.settle(view);

        // add a comment
        ((EditText) view.findViewById(R.id.txtComment)).setText("great take");
        view.findViewById(R.id.btnSend).performClick();
        // The comments list is looked up inside the pager under the platform list id, not an app
        // id.
        ListView comments = (ListView) pager.findViewById(android.R.id.list);
        // The condition is re-run on every poll, so the scroll repeats until the newly loaded last
        // row is laid out and can be found.
        Wait.until("comment listed", () -> {
            comments.setSelection(comments.getCount() - 1);   // below Cleo's, scrolled to
            return allTexts(comments).contains("great take");
        });
        Launcher.settle(view);
        // The backend now counts 2: the liker's earlier comment plus the new one.
        assertEquals(2, Social.get(R.string.url_newsfeed_info, "feed_id", feed).getJSONObject("data").getInt("comment_cnt"));
        assertTrue(titles(pager).toString(), titles(pager).contains("Comments (2)"));

        // delete it
        View row = rowShowing(comments, "great take");
        // Delete asks for confirmation in an AlertDialog, and the latest dialog's positive button
        // confirms it.
        row.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("comment gone", () -> !allTexts(comments).contains("great take"));
        Launcher.settle(view);
        // After the delete the backend count drops from 2 back to 1, and the tab title follows it.
        assertEquals(1, Social.get(R.string.url_newsfeed_info, "feed_id", feed).getJSONObject("data").getInt("comment_cnt"));
        assertTrue(titles(pager).toString(), titles(pager).contains("Comments (1)"));
    }

    private static String text(android.app.Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the pager's title strip shows. */
    private static List<String> titles(ViewPager pager) {
        // Only the pager's direct children are scanned, and the first PagerTabStrip found supplies
        // the texts. An AssertionError means no strip is attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof PagerTabStrip) {
                return allTexts(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no title strip");
    }

    private static View rowShowing(ListView list, String text) {
        // Only rows currently laid out as children are searched, not every adapter item, which is
        // why the list was scrolled to its end first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (allTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Walks the tree depth-first in child order. A TextView, including subclasses such as Button
     * or EditText, adds its own text and is not searched further. Any other non-group view adds
     * nothing.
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
