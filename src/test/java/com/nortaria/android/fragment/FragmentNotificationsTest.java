/*
 * Checks follow notices from the server to the screen. setUp registers two members and has the
 * second follow the first with the request FollowButtonHelper sends; each test then signs a member
 * in and waits, through Services, for the background sync to store the notice and raise the badge.
 * The tests cover the system notification, the toolbar and menu badges, the notification list and
 * opening the follower, per-member sync when accounts change on one app, and the do-not-disturb
 * and tone settings.
 */
package com.nortaria.android.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.activity.UserViewActivity;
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
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member followed by another: the notification sync brings it in, the system shows it, the
 * badges count it, and the notification list marks it read and opens the follower.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentNotificationsTest {

    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;
    /**
     * Waits on work running in the app's services, such as the sign-in's check for news.
     */
    private Services mServices;

    @Before
    public void setUp() {
        // Resets the app and starts the backend before registering, so each test has fresh
        // accounts and an empty notice store.
        FreshApp.reset();
        Backend.start();
        mServices = new Services();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
        // Bom follows Ara
        Accounts.signIn(mBomEmail, Accounts.PASSWORD);
        // The follow runs signed in as the second member, so the notice goes to the first.
        follow(mAra);
    }

    @Test
    public void syncedNotificationIsShownCountedReadAndOpensTheMember() {
        HomeActivity home = SignedInHome.open(mAraEmail);
        // the sign-in's check for news runs in the Background service
        mServices.until("notification badge", () -> BadgeController.getInstance().getNotificationBadgeCount() == 1);
        // With default settings the notice both sounds and vibrates.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Bom started following you.", shadowOf(shown).getContentText().toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
        Launcher.settle(home);
        // the toolbar's new mark and the menu's count
        assertEquals(View.VISIBLE, home.findViewById(R.id.ic_new).getVisibility());
        // The left menu's badge is read through its adapter row.
        RecyclerView menu = ((FragmentLeftMenu) home.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).getRecyclerView();
        assertEquals("1", menuBadge(menu).getText().toString());
        assertEquals(View.VISIBLE, menuBadge(menu).getVisibility());

        NaviUtils.showNotification(home);
        Launcher.settle(home);
        RecyclerView list = ((FragmentNotifications) SignedInHome.top(home)).getRecyclerView();
        // The list loads asynchronously, so its single row is polled for.
        Wait.until("listed", () -> list.getChildCount() == 1);
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.txtTitle);
        assertEquals("Bom started following you.", row.getText().toString());
        // seen: the counts clear
        Wait.until("badge cleared", () -> BadgeController.getInstance().getNotificationBadgeCount() == 0);
        Launcher.settle(home);
        assertEquals(View.GONE, menuBadge(menu).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ic_new).getVisibility());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(UserViewActivity.class.getName(), opened.getComponent().getClassName());
        // The row opens the follower's profile, keyed by mem_idx.
        assertEquals(mBom, opened.getLongExtra("mem_idx", -1));
    }

    @Test
    public void memberSigningInAfterAnotherOnTheSameAppGetsTheirOwnOlderNotice() {
        // Cai follows Bom, then Ara: Ara's newest notice is newer than Bom's
        String caiEmail = Accounts.newEmail("cai");
        Accounts.register("Cai", caiEmail);
        Accounts.signIn(caiEmail, Accounts.PASSWORD);
        // A third member follows the second member first and the first member next, so the first
        // member's newest notice is the later one.
        follow(mBom);
        follow(mAra);
        HomeActivity home = SignedInHome.open(mAraEmail);
        mServices.until("Ara's notices", () -> BadgeController.getInstance().getNotificationBadgeCount() == 2);
        // Signs out before switching, so the next sign-in runs its own sync.
        User.logout(home);
        Wait.until("signed out", () -> !User.isLogin());

        home = SignedInHome.open(mBomEmail);
        // A count of 1 shows that the earlier fetch for another account, which reached a newer
        // notice, did not skip this older one.
        mServices.until("Bom's notice", () -> BadgeController.getInstance().getNotificationBadgeCount() == 1);
        NaviUtils.showNotification(home);
        Launcher.settle(home);
        RecyclerView list = ((FragmentNotifications) SignedInHome.top(home)).getRecyclerView();
        Wait.until("listed", () -> list.getChildCount() == 1);
        // The listed notice is the earlier follow by the third member.
        assertEquals("Cai started following you.", ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void doNotDisturbKeepsItSilentAndToneOffLeavesVibrateOnly() {
        Context app = RuntimeEnvironment.getApplication();
        // Do-not-disturb is set before the sign-in, so the first notice arrives under it.
        setting(R.string.setting_key_disturb, true);
        // Sets the login with the id from the sign-in reply without opening the home screen; the
        // badge wait below shows the sync still runs.
        com.nortaria.android.controller.member.User.setLogin(accountOf(mAraEmail), "E");
        mServices.until("stored", () -> BadgeController.getInstance().getNotificationBadgeCount() == 1);
        // The notice is stored and counted, yet no system notification is shown.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // the next one arrives with do-not-disturb off and the tone off
        setting(R.string.setting_key_disturb, false);
        setting(R.string.setting_key_notification_tone, false);
        Intent target = new Intent(app, HomeActivity.class);
        // Calls NotificationUtil.show directly with the new settings instead of waiting for
        // another synced notice.
        com.nortaria.android.controller.gcm.NotificationUtil.show(app, target, "Nortaria", "Cai likes your story");
        // Reads the notification back by the id it is posted under.
        Notification shown = shadowOf(notifications()).getNotification(2421);
        assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults);
        // With the tone off, only vibrate stays in defaults and no sound is set.
        assertNull(shown.sound);
    }

    /** FollowButtonHelper's call, as the member signed in. */
    private static void follow(long memIdx) {
        // Reply collects the asynchronous response for await.
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_follow), JSONObject.class, reply)
                .addParam("mem_idx", memIdx).addParam("follow", "Y").get();
        // await blocks until the reply arrives, then its result code is checked.
        assertEquals(900, reply.await("follow").optInt("result"));
    }

    private static TextView menuBadge(RecyclerView menu) {
        // The badge is read from the row at POS_NOTIFICATIONS, the notifications entry.
        return (TextView) menu.findViewHolderForAdapterPosition(FragmentLeftMenu.POS_NOTIFICATIONS).itemView.findViewById(R.id.row_badge);
    }

    private long accountOf(String email) {
        // Signs in as the member as a side effect and returns the mem_idx from the reply.
        return Accounts.signIn(email, Accounts.PASSWORD).optLong("mem_idx");
    }

    private static void setting(int key, boolean value) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes before returning, so the setting holds when the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private static NotificationManager notifications() {
        // Robolectric's shadow of this manager records posted notifications for the checks.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
