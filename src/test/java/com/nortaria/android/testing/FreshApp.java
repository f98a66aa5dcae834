/*
 * Returns the app's static singletons and cached fields to their just-launched values before each
 * test, since Robolectric makes a new application per test while statics live as long as the JVM.
 * Most fields are reached by reflection on private names, so a renamed field fails here with its
 * class and name. Pending async tasks are cancelled before their owners' fields are cleared, so a
 * late result cannot write into the new test. The Volley queue and the cookie store are emptied
 * last, leaving no replies or sessions from earlier tests.
 */
package com.nortaria.android.testing;

import com.android.volley.RequestQueue;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.SleepTimerController;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.chat.ChatMessageSendController;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.gps.LocationController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.setting.SettingDesignMenuController;
import com.nortaria.android.controller.sync.SyncNotification;
import com.nortaria.android.controller.trending.TrendingController;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.controller.task.TaskRecentSongSaver;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.lib.http.VolleyRequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;

/**
 * Robolectric gives every test a new application and empty data directories, but the app's
 * singletons are static and outlive a test within the JVM. This drops them, so each test starts
 * like a freshly started app process (no cached user, no open stores, no session cookie).
 */
public final class FreshApp {

    private FreshApp() {
    }

    /**
     * Must run before Backend.start and before any sign-in in a test, since it removes the session
     * cookie and the cached user.
     */
    public static void reset() {
        Database.releaseInstance();
        // Nulling the instance makes the next getInstance create a store against this test's
        // database; -1 is the count value that the stores start from.
        setStatic(FavoritesStore.class, "sInstance", null);
        setStatic(FavoritesStore.class, "mTotalCnt", -1);
        setStatic(RecentSongStore.class, "sInstance", null);
        setStatic(RecentSongStore.class, "mTotalCnt", -1);
        setStatic(ChatStore.class, "mInstance", null);
        setStatic(ChatRoomManager.class, "mInstance", null);
        setStatic(ChatMessageSendController.class, "mInstance", null);
        setStatic(ChatMessageSyncController.class, "mInstance", null);
        // -1 is the signed-out member index.
        setStatic(User.class, "mem_idx", -1L);
        // a lookup still waiting for a fix (its timeout went with the last test's looper) would
        // answer every later update with "searching"; a started follower would stay on the old manager
        setStatic(AddressController.class, "sInstance", null);
        setStatic(LocationController.class, "sInstance", null);
        setStatic(SettingDesignMenuController.class, "mInstance", null);
        setStatic(SyncNotification.class, "last_notification_id", "");
        setStatic(SyncNotification.class, "last_time_sync_notification", 0L);
        // a room left open by the last test would mute chat alerts
        ChatRoomContainerFragment.isShow = false;
        // screens of earlier tests, not collected yet, would still get the room events
        ((List<?>) get(ChatRoomController.getInstance(), "mChatRoomChangeListeners")).clear();
        // the effects of a playback service the last test left running: a new session makes its own
        call(MusicUtils.class, "releaseEqualizer");
        // Replies to the last test's requests would land in this one. A GET whose reply was still
        // queued on the main looper when that test ended never finishes, and Volley holds every
        // later GET of the same URL behind it: those waiting lists go as a new process has none.
        RequestQueue volley = VolleyRequestQueue.getInstance().getQueue();
        // Cancelling everything stops callbacks, but cancelled GETs can stay in Volley's waiting
        // map, which would hold later GETs of the same URL, so that map is cleared too under its
        // own lock.
        volley.cancelAll(request -> true);
        Map<?, ?> waiting = (Map<?, ?>) get(volley, "mWaitingRequests");
        synchronized (waiting) {
            waiting.clear();
        }
        // the trending feed's receiver went with the last test's application, its lists with its backend
        TrendingController trending = TrendingController.getInstance();
        set(trending, "mBroadcastReceiver", null);
        set(trending, "mListener", null);
        // The lists are cleared in place rather than replaced, so the controller keeps the same
        // list objects.
        for (String list : new String[]{"mPlayerList", "mStories", "mPopularMusics", "mNewMusics"}) {
            ((List<?>) get(trending, list)).clear();
        }
        // The status goes back to INIT by constant name, so the enum type never has to be named
        // here.
        setEnum(trending, "mCurrentStatus", "INIT");
        // the sleep timer keeps its end on the uptime clock, which starts again with each test
        SleepTimerController sleepTimer = SleepTimerController.getInstance();
        // The timer is stopped before its end and total are zeroed, because the uptime clock
        // restarts with each test.
        sleepTimer.stop();
        set(sleepTimer, "mFinishTime", 0L);
        set(sleepTimer, "mTotalTime", 0L);

        // Ordering matters: the pending task is cancelled before the cache is swapped, and the
        // cache field then points to the store created for this test's context.
        TaskRecentSongSaver saver = TaskRecentSongSaver.getInstance();
        // a save still pending from the last test would read the store below once it wakes
        android.os.AsyncTask<?, ?, ?> pending = (android.os.AsyncTask<?, ?, ?>) get(saver, "task");
        if (pending != null) {
            pending.cancel(true);
        }
        set(saver, "mRecentSongCache", RecentSongStore.getInstance(SharyApplication.getContext()));
        set(saver, "task", null);

        // Each calculator task is cancelled before its field is nulled, and all counts and
        // listeners are reset afterwards.
        BadgeController badges = BadgeController.getInstance();
        // a count still pending from the last test would apply its result (and its alert) here
        for (String task : new String[]{"mTaskNotificationBadgeCalculator", "mTaskMessageBadgeCalculator", "mTaskFriendsPlayBadgeCalculator"}) {
            android.os.AsyncTask<?, ?, ?> calc = (android.os.AsyncTask<?, ?, ?>) get(badges, task);
            if (calc != null) {
                calc.cancel(true);
            }
        }
        set(badges, "mNotificationBadgeCnt", 0);
        set(badges, "mMessageBadgeCnt", 0);
        set(badges, "mFriendSongBadgeCnt", 0);
        set(badges, "mLauncherClassName", "");
        set(badges, "mTaskNotificationBadgeCalculator", null);
        set(badges, "mTaskMessageBadgeCalculator", null);
        set(badges, "mTaskFriendsPlayBadgeCalculator", null);
        ((List<?>) get(badges, "mListeners")).clear();

        // Only a CookieManager gives access to a cookie store; any other handler, or none, is left
        // alone.
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    /**
     * Writes a static field by name, turning a missing field or denied access into an
     * AssertionError naming the class and field.
     */
    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(c.getName() + "." + name, e);
        }
    }

    /**
     * Invokes a static no-argument method by name, with the same AssertionError on failure.
     */
    private static void call(Class<?> c, String name) {
        try {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(c.getName() + "." + name, e);
        }
    }

    /**
     * Raw types are needed because Enum.valueOf wants the field's enum class, which is known only
     * at run time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setEnum(Object o, String name, String constant) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, Enum.valueOf((Class) f.getType(), constant));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(o.getClass().getName() + "." + name, e);
        }
    }

    /**
     * Looks only at fields declared on the runtime class itself, so inherited fields cannot be
     * reached this way.
     */
    private static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(o.getClass().getName() + "." + name, e);
        }
    }

    /**
     * Reads an instance field by name on the runtime class; callers cast the result to the type
     * they expect.
     */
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
