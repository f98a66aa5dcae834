/*
 * Checks the YouTube search of a chat room end to end against the backend replacement and its
 * search replacement. Setup resets the app, starts the backend and registers two members, Ara and
 * Bom, with a tag unique to the run. The first test has Bom post two video stories, then has Ara
 * open the room with Bom, search from the attach menu, pick the single match and send it; it then
 * checks the stored message on both devices' stores. The second test adds videos straight to the
 * search replacement over HTTP and checks word matching, paging, case and the inclusion of videos
 * sent in chats. The helpers sign members in, post stories, open rooms, read the chat store and
 * call the search URL.
 */
package com.nortaria.android.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.models.response.SimpleResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The YouTube search of a chat room, answered by the search replacement beside the backend
 * replacement from the videos members have posted.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentYoutubeSearchTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;
    /**
     * The tag goes into every title and id, so searches match only the videos made in this run,
     * even if the backend still holds videos from earlier runs.
     */
    private String mTag;

    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
        // nanoTime makes the tag differ from test to test.
        mTag = "t" + System.nanoTime();
    }

    @Test
    public void videoFoundInTheChatRoomSearchIsSentToTheFriend() throws Exception {
        signInAs(mBomEmail, mBom);
        // Only the first title contains "harbor", so a search for "harbor" plus the tag should
        // find exactly one of the two stories.
        postVideoStory("yt" + mTag + "a", "Harbor lights " + mTag + " live", "http://127.0.0.1:8090/files/none.jpg");
        postVideoStory("yt" + mTag + "b", "Salt road " + mTag, "");

        signInAs(mAraEmail, mAra);
        // Granted before the room opens; the attach flow is expected to need storage permissions.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = openRoom(new ChatRoom(mBom, "Bom"));
        home.findViewById(R.id.btnAttach).performClick();
        home.findViewById(R.id.btnYoutube).performClick();
        idle();
        // The search fragment lives inside the dialog fragment that the YouTube button opened.
        FragmentYoutubeSearch search = searchIn(home);
        ((EditText) search.getView().findViewById(R.id.txtKeyword)).setText("harbor " + mTag);
        ListView list = search.getListView();
        Wait.until("results", () -> {
            // Each poll advances the main looper by 200 ms, so delayed search work and delivered
            // responses can run before the adapter is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        View select = search.getView().findViewById(R.id.btnSelect);
        // The select button is expected to show only after a result is picked.
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        idle();

        // "Y" is the status the message reaches once it has been sent; this waits until it is
        // sent.
        Wait.until("sent", () -> "Y".equals(last(mBom, ChatStore.ChatMessageColumns.MSG_STATUS)));
        // The message text is the video's title.
        assertEquals("Harbor lights " + mTag + " live", last(mBom, ChatStore.ChatMessageColumns.MSG_TEXT));

        signInAs(mBomEmail, mBom);
        // Bom's sync pulls the message into the store of Bom's room with Ara, which is why the
        // room key switches to mAra.
        ChatMessageSyncController.getInstance().sync();
        Wait.until("arrived", () -> last(mAra, ChatStore.ChatMessageColumns.MSG_TYPE) != null);
        assertEquals(ChatMessage.MSG_TYPE_YOUTUBE, last(mAra, ChatStore.ChatMessageColumns.MSG_TYPE));
        JSONObject video = new JSONObject(last(mAra, ChatStore.ChatMessageColumns.MSG_DATA));
        assertEquals("yt" + mTag + "a", video.getString("id"));
        // The story's photo is carried into the message data as thumb_url.
        assertEquals("http://127.0.0.1:8090/files/none.jpg", video.getString("thumb_url"));
    }

    @Test
    public void searchMatchesEveryWordPagesAndKeepsVideosSentInChats() throws Exception {
        for (int i = 0; i < 3; i++) {
            add("v" + mTag + i, "Night " + mTag + " song " + i);
        }
        add("w" + mTag, "Day " + mTag);

        // Page size 2 over three matching videos: the first page holds the newest two, 2 then 1,
        // in the order they were added in reverse.
        JSONObject first = search("night " + mTag, "", 2);
        assertEquals(ids("v" + mTag + "2", "v" + mTag + "1"), ids(first));
        JSONObject second = search("night " + mTag, first.getString("nextPageToken"), 2);
        assertEquals(ids("v" + mTag + "0"), ids(second));
        // The last page has no nextPageToken.
        assertFalse(second.has("nextPageToken"));
        // Upper-case "DAY" still matches "Day", so matching ignores case.
        assertEquals(ids("w" + mTag), ids(search("DAY " + mTag, "", 20)));
        // Every word must match: no title contains both "night" and "day", so nothing is returned.
        assertTrue(ids(search("night day " + mTag, "", 20)).isEmpty());

        // a video sent in a chat is found by its title, the message text
        signInAs(mAraEmail, mAra);
        ChatRoom room = new ChatRoom(mBom, "Bom");
        ChatMessage m = com.nortaria.android.controller.chat.ChatMessageBuilder.build(room, "c" + mTag, "Chat clip " + mTag, "http://127.0.0.1:8090/files/c.jpg");
        com.nortaria.android.controller.chat.ChatMessageSendController.getInstance().send(room, m);
        Wait.until("sent", () -> "Y".equals(m.getStatus()));
        // The message text "Chat clip …" is what makes the sent video findable by "clip".
        JSONObject found = search("clip " + mTag, "", 20);
        assertEquals(ids("c" + mTag), ids(found));
        assertEquals("http://127.0.0.1:8090/files/c.jpg", found.getJSONArray("items").getJSONObject(0)
                .getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"));
    }

    private static void signInAs(String email, long memIdx) {
        // A result of 100 marks a successful sign-in; the local login is then set to the same
        // member.
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }

    /** A story with a YouTube attachment as NewsFeedComposerActivity posts it. */
    private void postVideoStory(String id, String title, String photo) {
        try {
            // The id, title and photo fields are packed into attach_data, mirroring the YouTube
            // attachment of a story.
            JSONObject attach = new JSONObject().put("id", id).put("title", title).put("photo", photo);
            Reply<SimpleResponse> reply = new Reply<>();
            new HttpRequest<SimpleResponse>(mApp, R.string.url_newsfeed_add, SimpleResponse.class, reply)
                    .addParam("message", "watch this").addParam("attach_type", "youtube")
                    .addParam("attach_data", attach.toString()).post(true);
            // This blocks until the backend answers, so both stories exist before Ara searches.
            reply.await("story " + id);
        } catch (org.json.JSONException e) {
            // The checked JSONException is turned into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** Home opened on a room, as a chat notification (NaviUtils.showChat from another screen) opens it. */
    private HomeActivity openRoom(ChatRoom room) {
        Bundle extras = new Bundle();
        extras.putString("kind", "msg");
        extras.putParcelable("CHATROOM", room);
        // The ordinal of the CHAT init mode tells the home activity to open straight into the room
        // passed as CHATROOM.
        extras.putInt("MODE", NaviUtils.HomeInitMode.CHAT.ordinal());
        Intent intent = new Intent(mApp, HomeActivity.class).putExtras(extras);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The attach button being shown is the sign that the room screen has finished opening.
        Wait.until("room shown", () -> home.findViewById(R.id.btnAttach) != null && home.findViewById(R.id.btnAttach).isShown());
        return home;
    }

    private static FragmentYoutubeSearch searchIn(HomeActivity home) {
        // The dialog is found by the tag "YOUTUBE", and the search fragment is looked for among
        // its children; this fails if neither is present.
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("YOUTUBE");
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentYoutubeSearch) {
                return (FragmentYoutubeSearch) f;
            }
        }
        throw new AssertionError("no YouTube search in the dialog");
    }

    /** A column of the newest message kept in the signed-in user's room with the member; null when none. */
    private static String last(long roomId, String column) {
        // Messages are read with the same query the room uses at start, limited to 50, oldest
        // first, so the last row is the newest message.
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(roomId), 50);
        try {
            // An empty room gives null, which the "arrived" wait relies on.
            return c.moveToLast() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(String id, String title) throws Exception {
        get("http://127.0.0.1:8090/youtube_video_add?id=" + enc(id) + "&title=" + enc(title) + "&thumb=" + enc("http://127.0.0.1:8090/files/" + id + ".jpg"));
    }

    private JSONObject search(String q, String token, int max) throws Exception {
        // An empty token asks for the first page; maxResults sets the page size.
        return get(mApp.getString(R.string.url_youtube_search) + "?key=k&type=video&part=id,snippet&q=" + enc(q)
                + "&pageToken=" + enc(token) + "&maxResults=" + max);
    }

    private static JSONObject get(String url) throws Exception {
        // With the delimiter "\A", the whole response body is read as one token; an empty body
        // would make next() throw.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Builds an ordered list of ids, so assertEquals against ids(JSONObject) also checks the order
     * of the results.
     */
    private static List<String> ids(String... ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            out.add(id);
        }
        return out;
    }

    private static List<String> ids(JSONObject response) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // Each item keeps its id at items[i].id.videoId, following the YouTube Data API search
            // response shape.
            out.add(items.getJSONObject(i).getJSONObject("id").getString("videoId"));
        }
        return out;
    }
}
