/*
 * Checks a song's page in MusicViewActivity against the backend. Each test starts from reset app
 * state, a running backend, and the installed host media with its sample songs. The main test has
 * Ben register and play "Low Tide" and Cleo like it and comment on it, then opens the page as Ana.
 * It walks the four tabs, likes and unlikes the song, and writes and deletes a comment. info reads
 * counts from the backend to compare with the page, and list finds a tab's RecyclerView among the
 * activity's fragments. The other two tests open an id the backend does not have, once straight
 * through and once with a trip to the background while loading.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.musicview.FragmentMusicViewComment;
import com.nortaria.android.fragment.musicview.FragmentMusicViewLike;
import com.nortaria.android.fragment.musicview.FragmentMusicViewRecentListener;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana opens the page of "Low Tide" (registered by Ben, who played it; Cleo liked it and commented):
 * its tabs, liking and unliking it, writing a comment and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicViewActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        HostMedia.install();
        HostMedia.addSampleSongs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void songPageShowsTabsLikesAndOwnComments() throws Exception {
        Social.Member ana = Social.join("Ana");
        Social.Member ben = Social.join("Ben");
        Social.Member cleo = Social.join("Cleo");
        Social.actAs(ben);
        // local_id 7 is reused as the id in the current-song update below, which reports Ben as
        // playing this song. That is why Ben appears among the recent listeners.
        long music = Social.post(R.string.url_music_add, "local_id", 7, "title", "Low Tide", "artist", "Mara Lind",
                "album", "", "year", "", "lyrics", "waves all night", "filename", "low_tide", "filesize", 4321)
                .getLong("music_id");
        Social.get(R.string.url_music_update_current, "id", 7, "music_id", music, "title", "Low Tide",
                "artist", "Mara Lind", "isplaying", "Y", "duration", 180000, "position", 0);
        Social.actAs(cleo);
        // Cleo's like and comment give the page a like count of 1 and one comment that is not
        // Ana's.
        Social.get(R.string.url_music_like, "music_id", music, "like", "Y");
        Social.post(R.string.url_music_comment_add, "music_id", music, "comment", "lovely");

        HomeActivity home = Social.openHome(ana);
        // showMusicInfo only starts the activity; the page is built from the intent that Home
        // recorded.
        NaviUtils.showMusicInfo(home, music, 0);
        MusicViewActivity view = Robolectric.buildActivity(MusicViewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Wait.until("song shown", () -> "Low Tide".equals(text(view, R.id.txtTitle)));
        // The title arrives first; settling lets the rest of the answer reach the views before
        // they are checked.
        Launcher.settle(view);

        assertEquals("Mara Lind", text(view, R.id.txtArtist));
        Button like = (Button) view.findViewById(R.id.btnLike);
        // Only Cleo has liked the song, so the count is 1 and the button is not selected for Ana.
        assertEquals("1", like.getText().toString());
        assertFalse(like.isSelected());

        // the four tabs
        RecyclerView comments = list(view, FragmentMusicViewComment.class);
        Wait.until("comments", () -> Social.texts(comments, R.id.txtSummary).contains("lovely"));
        View cleos = Social.row(comments, R.id.txtSummary, "lovely");
        assertEquals("Cleo", ((TextView) cleos.findViewById(R.id.txtName)).getText().toString());
        // The group with the delete button stays hidden on Cleo's comment, since it is not Ana's
        // own.
        assertEquals(View.GONE, cleos.findViewById(R.id.viewGroup1).getVisibility());
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        // Tabs by position: 0 comments, 1 recent listeners, 2 likers, 3 lyrics; settling after
        // each switch lets the tab load.
        pager.setCurrentItem(1);
        Launcher.settle(view);
        RecyclerView listeners = list(view, FragmentMusicViewRecentListener.class);
        Wait.until("listeners", () -> Social.texts(listeners, R.id.txtTitle).contains("Ben"));
        pager.setCurrentItem(2);
        Launcher.settle(view);
        RecyclerView likers = list(view, FragmentMusicViewLike.class);
        Wait.until("likers", () -> Social.texts(likers, R.id.txtTitle).contains("Cleo"));
        pager.setCurrentItem(3);
        Launcher.settle(view);
        // The lyrics tab shows the lyrics Ben sent when registering the song.
        assertEquals("waves all night", text(pager, R.id.txtLyrics));
        // Back on the comments tab, whose list the later steps read.
        pager.setCurrentItem(0);
        Launcher.settle(view);

        // like and unlike
        like.performClick();
        // The wait is on the backend's count, then settling lets the button update: the count goes
        // from 1 to 2 and the button becomes selected.
        Wait.until("liked", () -> info(music).getInt("like_cnt") == 2);
        Launcher.settle(view);
        assertEquals("2", like.getText().toString());
        assertTrue(like.isSelected());
        assertEquals("Y", info(music).getString("like"));
        // A second click takes the like back, so the count returns to 1 and the selection clears.
        like.performClick();
        Wait.until("unliked", () -> info(music).getInt("like_cnt") == 1);
        Launcher.settle(view);
        assertEquals("1", like.getText().toString());
        assertFalse(like.isSelected());

        // write a comment
        Launcher.shown(view.getWindow().getDecorView(), R.id.fab).performClick();
        Intent write = shadowOf(view).getNextStartedActivityForResult().intent;
        MusicViewCommentInputActivity input = Robolectric.buildActivity(MusicViewCommentInputActivity.class, write)
                .setup().get();
        ((EditText) input.findViewById(R.id.edtComment)).setText("  so good ");
        input.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Wait.until("comment saved", input::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // Passing RESULT_OK back to the page is what makes the comments list reload and show the
        // new comment.
        shadowOf(view).receiveResult(write, Activity.RESULT_OK, null);
        Wait.until("comment listed", () -> Social.texts(comments, R.id.txtSummary).contains("so good"));
        Launcher.settle(view);
        // Two comments now: Cleo's "lovely" and Ana's new one.
        assertEquals(2, info(music).getInt("comment_cnt"));

        // delete it: only one's own comment offers it
        View mine = Social.row(comments, R.id.txtSummary, "so good");
        // Ana's own comment shows the group with the delete button.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.viewGroup1).getVisibility());
        // Delete asks for confirmation first; only the dialog's positive button removes the
        // comment.
        mine.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("comment gone", () -> !Social.texts(comments, R.id.txtSummary).contains("so good"));
        // Removing Ana's comment leaves Cleo's, so the backend count drops from 2 to 1.
        assertEquals(1, info(music).getInt("comment_cnt"));
        assertTrue(Social.texts(comments, R.id.txtSummary).contains("lovely"));
    }

    /** A song the backend does not have (any more): the page says so and closes. */
    @Test
    public void anUnknownSongClosesItsPage() throws Exception {
        // After the reset in setUp, the backend holds no song with this id, so loading the page
        // fails.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicViewActivity.class)
                .putExtra("music_id", 987654L).putExtra("tab", 0);
        MusicViewActivity view = Robolectric.buildActivity(MusicViewActivity.class, open).setup().get();
        Wait.until("closed", view::isFinishing);
        // The failed load is reported as a network error toast before the page finishes.
        assertEquals(view.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
    }

    /** The user leaves the app and comes back before the answer arrives: the page still closes. */
    @Test
    public void anUnknownSongClosesItsPageAfterATripToTheBackground() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicViewActivity.class)
                .putExtra("music_id", 987654L).putExtra("tab", 0);
        // Driven step by step instead of setup, so the page can be stopped and restarted while its
        // request is still outstanding.
        ActivityController<MusicViewActivity> page = Robolectric.buildActivity(MusicViewActivity.class, open)
                .create().start().postCreate(null).resume();
        // Pause, stop, save state, restart and resume: the background trip happens before the
        // answer arrives.
        page.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        MusicViewActivity view = page.get();
        // The wait ends when the loading fragment is gone, that is, once the answer has been
        // handled after the restart.
        Wait.until("answered", () -> view.getSupportFragmentManager().findFragmentByTag("loading") == null);
        assertTrue(view.isFinishing());
    }

    private static JSONObject info(long music) throws Exception {
        // The song's fields, such as like_cnt, comment_cnt and the like flag, sit under data in
        // the backend's answer.
        return Social.get(R.string.url_music_info, "music_id", music).getJSONObject("data");
    }

    /**
     * Tab fragments are found by type among the activity's fragments, because each tab's position
     * in the pager is not used to look them up.
     */
    private static RecyclerView list(MusicViewActivity view, Class<? extends RecyclerViewFragmentBase> type) {
        for (Fragment f : view.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((RecyclerViewFragmentBase) f).getRecyclerView();
            }
        }
        // Fails the test when the tab's fragment has not been created yet.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
