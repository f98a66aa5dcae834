package com.nortaria.android.testing;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.controller.task.TaskRecentSongSaver;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

/**
 * Robolectric gives every test a new application and empty data directories, but the app's
 * singletons are static and outlive a test within the JVM. This drops them, so each test starts
 * like a freshly started app process (no cached user, no open stores, no session cookie).
 */
public final class FreshApp {

    private FreshApp() {
    }

    public static void reset() {
        Database.releaseInstance();
        setStatic(FavoritesStore.class, "sInstance", null);
        setStatic(FavoritesStore.class, "mTotalCnt", -1);
        setStatic(RecentSongStore.class, "sInstance", null);
        setStatic(RecentSongStore.class, "mTotalCnt", -1);
        setStatic(ChatStore.class, "mInstance", null);
        setStatic(ChatRoomManager.class, "mInstance", null);
        setStatic(ChatMessageSendController.class, "mInstance", null);
        setStatic(ChatMessageSyncController.class, "mInstance", null);
        setStatic(User.class, "mem_idx", -1L);

        TaskRecentSongSaver saver = TaskRecentSongSaver.getInstance();
        // a save still pending from the last test would read the store below once it wakes
        android.os.AsyncTask<?, ?, ?> pending = (android.os.AsyncTask<?, ?, ?>) get(saver, "task");
        if (pending != null) {
            pending.cancel(true);
        }
        set(saver, "mRecentSongCache", RecentSongStore.getInstance(SharyApplication.getContext()));
        set(saver, "task", null);

        BadgeController badges = BadgeController.getInstance();
        set(badges, "mNotificationBadgeCnt", 0);
        set(badges, "mMessageBadgeCnt", 0);
        set(badges, "mFriendSongBadgeCnt", 0);
        set(badges, "mLauncherClassName", "");
        set(badges, "mTaskNotificationBadgeCalculator", null);
        set(badges, "mTaskMessageBadgeCalculator", null);
        set(badges, "mTaskFriendsPlayBadgeCalculator", null);
        ((List<?>) get(badges, "mListeners")).clear();

        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(c.getName() + "." + name, e);
        }
    }

    private static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(o.getClass().getName() + "." + name, e);
        }
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(o.getClass().getName() + "." + name, e);
        }
    }
}
