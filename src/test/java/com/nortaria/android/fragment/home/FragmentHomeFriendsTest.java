/*
 * Tests how a friend's current_song push reaches the friends-now-playing screen, the friends-play
 * badge and a notification. setUp registers Ara and Bom and makes them friends through two backend
 * calls. The Services helper then delivers queued service work and pushes payloads built by
 * currentSong, and its until polls while services run. The first test shows Bom's song on an open
 * Home. The second pushes while Home is stopped and Bom is not yet stored locally, follows the
 * notification back, and ends with a push that stopped playing.
 */
package com.nortaria.android.fragment.home;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Services;
import com.nortaria.android.testing.SignedInHome;
import com.nortaria.android.testing.Wait;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends-now-playing screen of a member whose friend starts a song.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeFriendsTest {

    private String mAraEmail;
    private long mAra;
    private long mBom;
    /**
     * Created per test after the reset, and used for every delivery, push and service-driven wait.
     */
    private Services mServices;

    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mServices = new Services();
        mAraEmail = Accounts.newEmail("ara");
        String bomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", bomEmail).getMemIdx();
        // Bom asks, Ara accepts (the calls FriendButtonHelper sends)
        Accounts.signIn(bomEmail, Accounts.PASSWORD);
        // Each friend call runs right after its sender's sign-in: Bom's request to Ara, then Ara's
        // acceptance of Bom.
        friendCall(R.string.url_friend_request, mAra);
        Accounts.signIn(mAraEmail, Accounts.PASSWORD);
        friendCall(R.string.url_friend_accept, mBom);
    }

    @Test
    public void currentSongPushUpdatesTheFriendsRowAndTheBadge() throws Exception {
        HomeActivity home = SignedInHome.open(mAraEmail);
        // the sign-in's friend sync brings Bom into the local list
        mServices.deliver();
        home.findViewById(R.id.btnFriendPlay).performClick();
        Launcher.settle(home);
        assertTrue(SignedInHome.top(home) instanceof FragmentHomeFriends);
        RecyclerView list = ((FragmentHomeFriends) SignedInHome.top(home)).getRecyclerView();
        // Bom is the only row once the friend sync has been delivered.
        mServices.until("Bom listed", () -> texts(list, R.id.txtTitle).equals(Collections.singletonList("Bom")));

        long now = System.currentTimeMillis();
        // The song started 10 s ago and ends in 170 s, so it is still playing now; the row's
        // subtitle then reads artist - title.
        mServices.push(currentSong(mBom, "Bom", "Salt Road", "Ada Harbor", now - 10000, now + 170000, true));
        Launcher.settle(home);
        Wait.until("song shown", () -> texts(list, R.id.txtSubtitle).equals(Collections.singletonList("Ada Harbor - Salt Road")));
        // One friend playing gives a friends-play badge of 1, shown as "1" on Home.
        Wait.until("badge", () -> BadgeController.getInstance().getFriendsPlayBadgeCount() == 1);
        TextView badge = (TextView) home.findViewById(R.id.txtFriendPlayBadge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void pushFromAMemberNotYetKnownAsksForItsSyncInstead() throws Exception {
        // The login is set locally with no sign-in call, and no friend sync is delivered before
        // the push.
        User.setLogin(mAra, "E");
        // the member opens Home and leaves it
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Launcher.settle(home.get());
        // Home is paused and stopped so the push arrives while it is in the background.
        home.pause().stop();
        long now = System.currentTimeMillis();
        // not yet in the local list: the push shows Bom's song and asks the Background service to sync that member
        mServices.push(currentSong(mBom, "Bom", "Bells", "The Quiet Rooms", now, now + 60000, true));
        // The first notification shown is taken as Bom's song.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // as sent now: Robolectric merges a later notification's extras into a pending intent it reuses
        Intent tap = new Intent(shadowOf(shown.contentIntent).getSavedIntent());
        // Polls while services run until Bom's row exists in the local database. The database is
        // opened for each check and closed in finally, even when the check throws.
        mServices.until("Bom synced", () -> {
            com.nortaria.android.controller.task.Database db = com.nortaria.android.controller.task.Database.getInstance(
                    com.nortaria.android.SharyApplication.getContext());
            db.open();
            try {
                return db.checkFriendExists(mBom);
            } finally {
                db.close();
            }
        });
        // the notification of Bom's song, tapped, brings Home back on the friends-playing list
        home.restart().newIntent(tap).resume();
        // Restarting with the tapped intent must leave the friends-playing screen on top; on
        // failure, the message prints the top fragment.
        Launcher.settle(home.get());
        assertTrue(String.valueOf(SignedInHome.top(home.get())), SignedInHome.top(home.get()) instanceof FragmentHomeFriends);
        // a push that stopped playing shows no count
        mServices.push(currentSong(mBom, "Bom", "Bells", "The Quiet Rooms", now - 120000, now - 60000, false));
        // The second push ended a minute ago and is marked not playing. The count is recomputed
        // and given 300 ms to idle, after which it must be 0.
        BadgeController.getInstance().calcFriendsPlayBadgeCount();
        Wait.idleFor(300);
        assertEquals(0, BadgeController.getInstance().getFriendsPlayBadgeCount());
    }

    /** The current_song push payload, as GcmIntentService and FriendCurrentSongController read it. */
    private static JSONObject currentSong(long memIdx, String name, String title, String artist, long start, long end, boolean playing)
            throws Exception {
        // Start and end are sent in the server's UTC time format, and the duration as end minus
        // start in ms: 180000 for the first test's song.
        JSONObject music = new JSONObject()
                .put("current_song_id", 0)
                .put("current_song_title", title)
                .put("current_song_artist", artist)
                .put("current_song_starttime", DateUtils.getUTCTimeServerFormat(new Date(start)))
                .put("current_song_endtime", DateUtils.getUTCTimeServerFormat(new Date(end)))
                .put("current_song_duration", end - start)
                .put("current_song_isplaying", playing);
        return new JSONObject().put("type", "current_song").put("mem_idx", memIdx).put("mem_name", name).put("music", music);
    }

    /**
     * Sends approve "Y" on both the request and the accept, and fails unless the reply reports
     * success.
     */
    private static void friendCall(int url, long friend) {
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply)
                .addParam("friend_idx", friend).addParam("approve", "Y").get();
        assertTrue(reply.await("friend call").optBoolean("success"));
    }

    /**
     * Unlike FragmentFriendManageTest.texts, this keeps the texts of hidden views too.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
