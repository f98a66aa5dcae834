/*
 * Keeps three badge counts (notifications, messages, friends' plays) for the signed-in user,
 * stores each in preferences under a key ending in the user id, and tells weakly held listeners
 * when one changes. Each count is refreshed by an AsyncTask that waits 500 ms, reads the count
 * from a store, and passes it to a private setter on the main thread. Starting a new calculation
 * cancels the pending one of the same kind. The notification and message setters also send the sum
 * of those two counts to the launcher icon by broadcast. sessionChanged reloads or zeroes all
 * counts and announces them together.
 */
package com.nortaria.android.controller.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.utils.PreferenceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BadgeController {

    /**
     * Mode codes passed to notifyChanged; BADGE_TYPE_ALL, like any code that matches none of the
     * others, fires all three callbacks.
     */
    public static final String BADGE_TYPE_MESSAGE = "M";
    public static final String BADGE_TYPE_NOTIFICATION = "N";
    public static final String BADGE_TYPE_FRIENDS_PLAY = "F";
    public static final String BADGE_TYPE_ALL = "A";

    @Retention(RetentionPolicy.SOURCE)
    public @interface BadgeType {}

    /**
     * Cached counts, loaded by init from preferences and kept in step with them by the setters;
     * the getters return these without reading storage.
     */
    private int mNotificationBadgeCnt = 0;
    private int mMessageBadgeCnt = 0;
    private int mFriendSongBadgeCnt = 0;

    /**
     * An empty string means the launcher activity has not been resolved yet; getLauncherClassName
     * fills it once a match is found.
     */
    private String mLauncherClassName = "";

    /**
     * The pending calculation of each kind, or null; the calc methods cancel it before starting
     * another, and each setter clears it once a result arrives.
     */
    private TaskNotificationBadgeCalculator mTaskNotificationBadgeCalculator;
    private TaskMessageBadgeCalculator mTaskMessageBadgeCalculator;
    private TaskFriendsPlayBadgeCalculator mTaskFriendsPlayBadgeCalculator;

    /**
     * Weak references, so the singleton does not keep registered listeners alive; cleared entries
     * are pruned in notifyChanged and removeListener.
     */
    private ArrayList<WeakReference<OnBadgeChangeListener>> mListeners = new ArrayList<>();

    /**
     * The holder class puts off construction, and with it the preference reads in init, until the
     * first getInstance call.
     */
    private static class LazyHolder {
        private static final BadgeController INSTANCE = new BadgeController();
    }

    public static synchronized BadgeController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private BadgeController() {
        init();
    }

    /**
     * Keys carry the current user id, so user 42 reads "badge_message:42" and each account keeps
     * its own counts; a missing key gives 0.
     */
    private void init() {
        mNotificationBadgeCnt = PreferenceUtils.get(SharyApplication.getContext(),
                                                    "badge_notification:" + User.getUserIDX(), 0);
        mMessageBadgeCnt = PreferenceUtils.get(SharyApplication.getContext(),
                                               "badge_message:" + User.getUserIDX(), 0);
        mFriendSongBadgeCnt = PreferenceUtils.get(SharyApplication.getContext(),
                                                  "badge_friend_song:" + User.getUserIDX(), 0);
    }

    /**
     * On logout the cached counts drop to 0 but the stored preferences stay, so logging back in
     * restores them through init. The icon is then updated and every listener receives all three
     * counts.
     */
    public void sessionChanged() {
        if (User.isLogin()) {
            init();
        }
        else {
            mNotificationBadgeCnt = 0;
            mMessageBadgeCnt = 0;
            mFriendSongBadgeCnt = 0;
        }

        setBadgeCountOnApplicationIcon();
        notifyChanged(BADGE_TYPE_ALL);
    }

    public interface OnBadgeChangeListener {
        void onMessageBadgeChanged(int cnt);

        void onNotificationBadgeChanged(int cnt);

        void onFriendsPlayBadgeChanged(int cnt);
    }

    /**
     * Only a weak reference is stored, so a listener that nothing else holds strongly may be
     * collected and quietly dropped.
     */
    public void addListener(OnBadgeChangeListener listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes every entry for this listener, compared by identity, along with any entry whose
     * referent is already gone.
     */
    public void removeListener(OnBadgeChangeListener listener) {
        Iterator<WeakReference<OnBadgeChangeListener>> i = mListeners.iterator();
        while (i.hasNext()) {
            WeakReference<OnBadgeChangeListener> item = i.next();
            if (item.get() == null || item.get() == listener) {
                i.remove();
            }
        }
    }

    /**
     * Callbacks run on the calling thread; the setters are reached from onPostExecute, so results
     * from the calculators arrive on the main thread.
     */
    private void notifyChanged(@BadgeType String mode) {
        Iterator<WeakReference<OnBadgeChangeListener>> i = mListeners.iterator();
        while (i.hasNext()) {
            WeakReference<OnBadgeChangeListener> item = i.next();
            if (item.get() == null) {
                i.remove();
            }
            else {
                if (mode.equals(BADGE_TYPE_NOTIFICATION)) {
                    item.get().onNotificationBadgeChanged(mNotificationBadgeCnt);
                }
                else if (mode.equals(BADGE_TYPE_MESSAGE)) {
                    item.get().onMessageBadgeChanged(mMessageBadgeCnt);
                }
                else if (mode.equals(BADGE_TYPE_FRIENDS_PLAY)) {
                    item.get().onFriendsPlayBadgeChanged(mFriendSongBadgeCnt);
                }
                else {
                    item.get().onNotificationBadgeChanged(mNotificationBadgeCnt);
                    item.get().onMessageBadgeChanged(mMessageBadgeCnt);
                    item.get().onFriendsPlayBadgeChanged(mFriendSongBadgeCnt);
                }
            }
        }
    }

    /**
     * Only a real change writes preferences, updates the icon and notifies listeners; a stored 3
     * followed by a result of 3 does nothing visible. The task field is cleared either way, so it
     * only ever points at a pending task.
     */
    private void setMessageBadgeCount(int cnt) {
        if (mMessageBadgeCnt != cnt) {
            mMessageBadgeCnt = cnt;
            PreferenceUtils.set(SharyApplication.getContext(),
                                "badge_message:" + User.getUserIDX(), cnt);
            setBadgeCountOnApplicationIcon();
            notifyChanged(BADGE_TYPE_MESSAGE);
        }

        mTaskMessageBadgeCalculator = null;
    }

    public interface OnAsyncTaskDoneListener {
        void onDone();
    }

    /**
     * Cancelling with interruption lets a call that arrives within 500 ms of the previous one
     * abort that task's sleep, so a burst of calls ends in a single store query.
     */
    public void calcMessageBadgeCount(OnAsyncTaskDoneListener listener) {
        if (mTaskMessageBadgeCalculator != null) {
            mTaskMessageBadgeCalculator.cancel(true);
        }
        mTaskMessageBadgeCalculator = new TaskMessageBadgeCalculator(listener, this);
        mTaskMessageBadgeCalculator.execute();
    }

    public int getMessageBadgeCount() {
        return mMessageBadgeCnt;
    }

    private void setNotificationBadgeCount(int cnt) {
        if (mNotificationBadgeCnt != cnt) {
            mNotificationBadgeCnt = cnt;
            PreferenceUtils.set(SharyApplication.getContext(),
                                "badge_notification:" + User.getUserIDX(), cnt);
            setBadgeCountOnApplicationIcon();
            notifyChanged(BADGE_TYPE_NOTIFICATION);
        }

        mTaskNotificationBadgeCalculator = null;
    }

    /**
     * The new count reaches registered listeners through setNotificationBadgeCount and
     * notifyChanged.
     */
    public void calcNotificationBadgeCount(OnBadgeChangeListener listener) {
        if (mTaskNotificationBadgeCalculator != null) {
            mTaskNotificationBadgeCalculator.cancel(true);
        }
        mTaskNotificationBadgeCalculator = new TaskNotificationBadgeCalculator(this);
        mTaskNotificationBadgeCalculator.execute();
    }

    public int getNotificationBadgeCount() {
        return mNotificationBadgeCnt;
    }

    /**
     * Goes through the setter, so the zero is stored, the icon updated and listeners told, unless
     * the count is already 0.
     */
    public void clearNotificationBadge() {
        setNotificationBadgeCount(0);
    }

    /**
     * Stores and notifies even when the value is unchanged. It leaves the launcher icon alone,
     * because that sum covers only notifications and messages.
     */
    private void setFriendsPlayBadgeCount(int cnt) {
        mFriendSongBadgeCnt = cnt;
        PreferenceUtils.set(SharyApplication.getContext(),
                            "badge_friend_song:" + User.getUserIDX(), cnt);
        notifyChanged(BADGE_TYPE_FRIENDS_PLAY);

        mTaskFriendsPlayBadgeCalculator = null;
    }

    public void calcFriendsPlayBadgeCount() {
        if (mTaskFriendsPlayBadgeCalculator != null) {
            mTaskFriendsPlayBadgeCalculator.cancel(true);
        }
        mTaskFriendsPlayBadgeCalculator = new TaskFriendsPlayBadgeCalculator(this);
        mTaskFriendsPlayBadgeCalculator.execute();

    }

    public int getFriendsPlayBadgeCount() {
        return mFriendSongBadgeCnt;
    }

    /**
     * Reads the message count from ChatStore off the main thread, reports it through
     * setMessageBadgeCount, then calls the caller's done listener.
     */
    private class TaskMessageBadgeCalculator extends AsyncTask<Void, Void, Integer> {

        // Held strongly: callers pass an anonymous listener that nothing else keeps.
        private OnAsyncTaskDoneListener mListener;
        private WeakReference<BadgeController> mControllerRef;

        public TaskMessageBadgeCalculator(OnAsyncTaskDoneListener listener,
                                          BadgeController controller) {
            mListener = listener;
            mControllerRef = new WeakReference<>(controller);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The delay is a window in which a newer calcMessageBadgeCount call can cancel
                // this task; the interrupt from cancel(true) ends the sleep and the task returns
                // null.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }

            if (!isCancelled()) {
                return ChatStore.getInstance().getMessageBadgeCount();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);

            // A null result means the task was cancelled or interrupted, so nothing is set and the
            // done listener is not called.
            if (!isCancelled() && i != null) {
                if (mControllerRef.get() != null) {
                    mControllerRef.get().setMessageBadgeCount(i);
                }
                if (mListener != null) {
                    mListener.onDone();
                }
            }
        }
    }

    /**
     * Same delay-then-read pattern, taking the notification count from Database.
     */
    private class TaskNotificationBadgeCalculator extends AsyncTask<Void, Void, Integer> {

        private WeakReference<BadgeController> mControllerRef;

        public TaskNotificationBadgeCalculator(BadgeController controller) {
            mControllerRef = new WeakReference<>(controller);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }

            if (!isCancelled()) {
                return Database.getInstance(SharyApplication.getContext())
                        .getNotificationBadgeCount();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);

            if (!isCancelled() && i != null) {
                if (mControllerRef.get() != null) {
                    mControllerRef.get().setNotificationBadgeCount(i);
                }
            }
        }
    }

    /**
     * Same delay-then-read pattern, taking the friends' play count from Database.
     */
    private class TaskFriendsPlayBadgeCalculator extends AsyncTask<Void, Void, Integer> {

        private WeakReference<BadgeController> controllerRef;

        public TaskFriendsPlayBadgeCalculator(BadgeController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }

            if (!isCancelled()) {
                return Database.getInstance(SharyApplication.getContext()).getFriendSongBadgeCount();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);

            if (!isCancelled() && i != null) {
                if (controllerRef.get() != null) {
                    controllerRef.get().setFriendsPlayBadgeCount(i);
                }
            }
        }
    }

    /**
     * Adds only positive notification and message counts: 2 notifications and 5 messages give 7,
     * while 2 notifications and -1 messages give 2. The friends' play count is not included, and
     * no broadcast goes out if the launcher activity cannot be found.
     */
    public void setBadgeCountOnApplicationIcon() {
        int cnt = 0;

        if (mNotificationBadgeCnt > 0) {
            cnt += mNotificationBadgeCnt;
        }
        if (mMessageBadgeCnt > 0) {
            cnt += mMessageBadgeCnt;
        }

        Context context = SharyApplication.getContext();
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // A launcher that handles this action reads the package, the launcher activity class and
        // the count from these extras.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", cnt);
        context.sendBroadcast(intent);
    }

    /**
     * Resolves once by querying MAIN/LAUNCHER activities and taking the first whose package
     * matches this app's, ignoring case. With no match it returns null and leaves the cache empty,
     * so the next call queries again.
     */
    public String getLauncherClassName(Context context) {
        if (mLauncherClassName.equals("")) {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                    String name = resolveInfo.activityInfo.name;
                    mLauncherClassName = name;
                    return name;
                }
            }
            return null;
        }
        else {
            return mLauncherClassName;
        }
    }

}
