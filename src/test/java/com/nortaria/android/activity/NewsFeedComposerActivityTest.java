package com.nortaria.android.activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.fragment.home.FragmentHomeStory;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana writes a story with a song from her library from the Stories tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedComposerActivityTest {

    private Social.Member mAna;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        HostMedia.install();
        HostMedia.addSampleSongs(RuntimeEnvironment.getApplication());
        mAna = Social.join("Ana");
    }

    @Test
    public void storyWithASongAppearsInTheFeedAndOnTheProfile() throws Exception {
        HomeActivity home = Social.openHome(mAna);
        FragmentHomeStory stories = Social.openTab(home, "Stories", FragmentHomeStory.class);
        home.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsFeedComposerActivity.class.getName(), started.getComponent().getClassName());
        NewsFeedComposerActivity composer = Robolectric.buildActivity(NewsFeedComposerActivity.class, started).setup().get();
        Launcher.settle(composer);

        ((EditText) composer.findViewById(R.id.txtMessage)).setText("listen to this");
        composer.findViewById(R.id.btnMusic).performClick();
        Launcher.settle(composer);
        DialogFragment picker = (DialogFragment) composer.getSupportFragmentManager().findFragmentByTag("library_song_select");
        find(picker.getDialog().getWindow().getDecorView(), SearchView.class).setQuery("Salt", false);
        RecyclerView songs = find(picker.getDialog().getWindow().getDecorView(), RecyclerView.class);
        Wait.until("song found", () -> Social.texts(songs, R.id.txtTitle).contains("Salt Road"));
        Social.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Launcher.settle(composer);
        assertEquals("Salt Road", ((android.widget.TextView) composer.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, composer.findViewById(R.id.viewGroupAttach).getVisibility());

        shadowOf(composer).clickMenuItem(R.id.action_save);
        Wait.until("composer closed", composer::isFinishing);

        // on the member's profile (the list the profile shows) ...
        JSONObject row = Social.get(R.string.url_user_newsfeed, "mem_idx", mAna.idx).getJSONArray("list").getJSONObject(0);
        assertEquals("listen to this", row.getString("comment"));
        assertEquals("music", row.getString("attach_type"));
        assertEquals("Salt Road", new JSONObject(row.getString("attach_data")).getString("title"));
        // ... and in the feed, which reloads on the app's "story added" broadcast
        RecyclerView feed = stories.getRecyclerView();
        Wait.until("story in the feed", () -> Social.texts(feed, R.id.txtLabel3).contains("listen to this"));
        View story = Social.row(feed, R.id.txtLabel3, "listen to this");
        assertEquals("Salt Road", ((android.widget.TextView) story.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Ada Harbor", ((android.widget.TextView) story.findViewById(R.id.txtSubtitle)).getText().toString());
    }

    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
