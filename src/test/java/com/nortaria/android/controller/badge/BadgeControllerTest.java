package com.nortaria.android.controller.badge;

import android.content.Intent;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.SplashActivity;
import com.nortaria.android.controller.chat.task.TaskChatMessageArrived;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;
import com.nortaria.library.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unread counts on the tabs and the launcher icon, kept for each account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeControllerTest {

    private BadgeController mBadges;

    @Before
    public void setUp() {
        FreshApp.reset();
        mBadges = BadgeController.getInstance();
    }

    @Test
    public void messageBadgeIsKeptPerUserAndClearedOnSignOut() {
        User.setUserIDx(7L);
        arrive(new ChatMessage("m1", new Date(), "hi", "", "1", 12L, "Bom", "", null, null, "N"),
                new ChatMessage("m2", new Date(), "there?", "", "1", 12L, "Bom", "", null, null, "N"));
        final AtomicBoolean counted = new AtomicBoolean();
        mBadges.calcMessageBadgeCount(() -> counted.set(true));
        Wait.until("message count", counted::get);
        assertEquals(2, mBadges.getMessageBadgeCount());
        assertEquals(2, launcherBadge());

        // another account on the device has its own count; coming back shows the kept one
        User.setUserIDx(8L);
        mBadges.sessionChanged();
        assertEquals(0, mBadges.getMessageBadgeCount());
        User.setUserIDx(7L);
        mBadges.sessionChanged();
        assertEquals(2, mBadges.getMessageBadgeCount());

        // signing out (the profile dialog's button) leaves no count on the icon
        Backend.start();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        User.logout(activity);
        Wait.until("signed out", () -> !User.isLogin());
        assertEquals(0, mBadges.getMessageBadgeCount());
        assertEquals(0, launcherBadge());
    }

    @Test
    public void friendsPlayingAndNotificationsAreCountedFromTheDatabase() {
        User.setUserIDx(7L);
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        long now = System.currentTimeMillis();
        db.saveFriend(11L, "Ara", "", "Salt Road", "Ada Harbor",
                DateUtils.getUTCTimeServerFormat(new Date(now - 60000)), DateUtils.getUTCTimeServerFormat(new Date(now + 120000)), 180000L);
        db.saveFriend(12L, "Bom", "", "Bells", "The Quiet Rooms",
                DateUtils.getUTCTimeServerFormat(new Date(now - 240000)), DateUtils.getUTCTimeServerFormat(new Date(now - 60000)), 180000L);
        db.saveFriend(13L, "Chan", "", "", "", "", "", 0L);
        db.saveNotification("n1", "F", "{}", "Ara likes your story", DateUtils.getUTCTimeServerFormat(new Date(now)));
        db.saveNotification("n2", "F", "{}", "Bom follows you", DateUtils.getUTCTimeServerFormat(new Date(now)));

        mBadges.calcFriendsPlayBadgeCount();
        mBadges.calcNotificationBadgeCount(null);
        Wait.until("counts", () -> mBadges.getFriendsPlayBadgeCount() == 1 && mBadges.getNotificationBadgeCount() == 2);
        // the icon shows notifications and messages, not friends playing
        assertEquals(2, launcherBadge());

        mBadges.clearNotificationBadge();
        assertEquals(0, launcherBadge());
    }

    private static void arrive(ChatMessage... messages) {
        final AtomicBoolean saved = new AtomicBoolean();
        new TaskChatMessageArrived(new ArrayList<>(Arrays.asList(messages)), rooms -> saved.set(true)).execute();
        Wait.until("messages saved", saved::get);
    }

    /** The count the last launcher badge broadcast carried. */
    private static int launcherBadge() {
        List<Intent> sent = shadowOf(SharyApplication.getContext()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                assertEquals(SplashActivity.class.getName(), intent.getStringExtra("badge_count_class_name"));
                return intent.getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
