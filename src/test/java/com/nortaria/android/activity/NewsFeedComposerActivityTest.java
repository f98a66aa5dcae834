/*
 * Composes stories from the Stories tab on Home, with a song, a video or a photo attached. It then
 * checks each story twice: in the member's newsfeed list from the backend, and as a row in the
 * Stories feed. setUp resets the app, starts the backend and the host media with its sample songs,
 * and joins Ana before each test. compose opens NewsFeedComposerActivity through the tab's
 * floating button from the recorded started intent, then types the message. find walks a view tree
 * depth first to reach widgets inside dialogs that have no known id.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.FragmentYoutubeSearch;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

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
        // The Stories tab is opened first so that its floating button is the one shown and its
        // feed can be watched later.
        HomeActivity home = Social.openHome(mAna);
        FragmentHomeStory stories = Social.openTab(home, "Stories", FragmentHomeStory.class);
        Launcher.shown(home.getWindow().getDecorView(), R.id.fab).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The floating button starts the composer as a plain activity, not for a result.
        assertEquals(NewsFeedComposerActivity.class.getName(), started.getComponent().getClassName());
        NewsFeedComposerActivity composer = Robolectric.buildActivity(NewsFeedComposerActivity.class, started).setup().get();
        Launcher.settle(composer);

        ((EditText) composer.findViewById(R.id.txtMessage)).setText("listen to this");
        composer.findViewById(R.id.btnMusic).performClick();
        Launcher.settle(composer);
        // The music button shows a song picker as a dialog fragment, whose views live in the
        // dialog's own window.
        DialogFragment picker = (DialogFragment) composer.getSupportFragmentManager().findFragmentByTag("library_song_select");
        // The query filters the library list without submitting, and the wait below lets the
        // filtered list fill.
        find(picker.getDialog().getWindow().getDecorView(), SearchView.class).setQuery("Salt", false);
        RecyclerView songs = find(picker.getDialog().getWindow().getDecorView(), RecyclerView.class);
        Wait.until("song found", () -> Social.texts(songs, R.id.txtTitle).contains("Salt Road"));
        Social.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Launcher.settle(composer);
        assertEquals("Salt Road", ((android.widget.TextView) composer.findViewById(R.id.txtTitle)).getText().toString());
        // After a pick, the attachment area shows the chosen song's title.
        assertEquals(View.VISIBLE, composer.findViewById(R.id.viewGroupAttach).getVisibility());

        // Saving posts the story and closes the composer.
        shadowOf(composer).clickMenuItem(R.id.action_save);
        Wait.until("composer closed", composer::isFinishing);

        // on the member's profile (the list the profile shows) ...
        JSONObject row = Social.get(R.string.url_user_newsfeed, "mem_idx", mAna.idx).getJSONArray("list").getJSONObject(0);
        assertEquals("listen to this", row.getString("comment"));
        assertEquals("music", row.getString("attach_type"));
        // attach_data holds JSON encoded as a string, so it is parsed a second time to reach the
        // title.
        assertEquals("Salt Road", new JSONObject(row.getString("attach_data")).getString("title"));
        // ... and in the feed, which reloads on the app's "story added" broadcast
        RecyclerView feed = stories.getRecyclerView();
        // txtLabel3 holds a story's message in a feed row; the row is then read for the attached
        // song's title and artist.
        Wait.until("story in the feed", () -> Social.texts(feed, R.id.txtLabel3).contains("listen to this"));
        View story = Social.row(feed, R.id.txtLabel3, "listen to this");
        assertEquals("Salt Road", ((android.widget.TextView) story.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Ada Harbor", ((android.widget.TextView) story.findViewById(R.id.txtSubtitle)).getText().toString());
    }

    @Test
    public void storiesWithAVideoAndWithAPhotoAppearInTheFeed() throws Exception {
        // Ben posts a video story first; its id and title are the ones the video search result
        // must carry.
        Social.Member ben = Social.join("Ben");
        Social.actAs(ben);
        Social.post(R.string.url_newsfeed_add, "message", "pier", "attach_type", "youtube",
                "attach_data", "{\"id\":\"vpier\",\"title\":\"Live at the Pier\",\"photo\":\"\"}");
        HomeActivity home = Social.openHome(mAna);
        FragmentHomeStory stories = Social.openTab(home, "Stories", FragmentHomeStory.class);
        RecyclerView feed = stories.getRecyclerView();

        // a video found with the YouTube search
        NewsFeedComposerActivity composer = compose(home, "seen this");
        composer.findViewById(R.id.btnYoutube).performClick();
        Launcher.settle(composer);
        FragmentYoutubeSearch search = null;
        // The search fragment is a child of the fragment tagged YOUTUBE; if none is found, search
        // stays null and the next line fails.
        for (Fragment f : composer.getSupportFragmentManager().findFragmentByTag("YOUTUBE").getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentYoutubeSearch) {
                search = (FragmentYoutubeSearch) f;
            }
        }
        ((EditText) search.getView().findViewById(R.id.txtKeyword)).setText("pier");
        ListView videos = search.getListView();
        Wait.until("videos found", () -> {
            // Each check moves the main looper's clock ahead by 200 ms so delayed work such as the
            // search can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return videos.getAdapter() != null && videos.getAdapter().getCount() > 0;
        });
        // The first result is highlighted, and then the select button attaches it to the composer.
        shadowOf(videos).performItemClick(0);
        search.getView().findViewById(R.id.btnSelect).performClick();
        Launcher.settle(composer);
        assertEquals("Live at the Pier", ((TextView) composer.findViewById(R.id.txtTitle)).getText().toString());
        shadowOf(composer).clickMenuItem(R.id.action_save);
        Wait.until("composer closed", composer::isFinishing);
        JSONObject video = Social.get(R.string.url_user_newsfeed, "mem_idx", mAna.idx).getJSONArray("list").getJSONObject(0);
        assertEquals("youtube", video.getString("attach_type"));
        // The stored attachment keeps the video's id, which is checked inside the nested
        // attach_data JSON.
        assertEquals("vpier", new JSONObject(video.getString("attach_data")).getString("id"));
        Wait.until("video story in the feed", () -> Social.texts(feed, R.id.txtLabel3).contains("seen this"));
        assertEquals("Live at the Pier", ((TextView) Social.row(feed, R.id.txtLabel3, "seen this")
                .findViewById(R.id.txtTitle)).getText().toString());

        // a photo from the gallery
        composer = compose(home, "the bay");
        composer.findViewById(R.id.btnGallery).performClick();
        Launcher.settle(composer);
        ShadowActivity.IntentForResult gallery = shadowOf(composer).getNextStartedActivityForResult();
        // The gallery button asks for content; the test answers in place of a gallery app.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A 300 by 200 blue PNG is written to the cache directory so the returned file URI points
        // to a real image.
        File picture = new File(composer.getCacheDir(), "bay.png");
        Bitmap bay = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bay.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(composer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A copy that is never reassigned, so the lambda below can use it; composer itself is
        // reassigned above.
        NewsFeedComposerActivity photoComposer = composer;
        Wait.until("photo attached", () -> photoComposer.findViewById(R.id.viewGroupAttach).getVisibility() == View.VISIBLE);
        shadowOf(composer).clickMenuItem(R.id.action_save);
        Wait.until("composer closed", composer::isFinishing);
        JSONObject photo = Social.get(R.string.url_user_newsfeed, "mem_idx", mAna.idx).getJSONArray("list").getJSONObject(0);
        assertEquals("the bay", photo.getString("comment"));
        assertEquals("photo", photo.getString("attach_type"));
        // The photo is uploaded and stored as a URL; fetching it proves that the backend serves
        // the file.
        String url = new JSONObject(photo.getString("attach_data")).getString("url");
        HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, served.getResponseCode());
        // At least one byte must come back, so the response is not empty.
        assertTrue(served.getInputStream().read(new byte[64]) > 0);
        Wait.until("photo story in the feed", () -> Social.texts(feed, R.id.txtLabel3).contains("the bay"));
    }

    /** The Stories tab's button opens the composer; the message is typed in. */
    private static NewsFeedComposerActivity compose(HomeActivity home, String message) {
        Launcher.shown(home.getWindow().getDecorView(), R.id.fab).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        NewsFeedComposerActivity composer = Robolectric.buildActivity(NewsFeedComposerActivity.class, started).setup().get();
        Launcher.settle(composer);
        ((EditText) composer.findViewById(R.id.txtMessage)).setText(message);
        return composer;
    }

    /**
     * Returns root itself when it has the type, otherwise the first match in depth-first child
     * order, or null when there is none.
     */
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
