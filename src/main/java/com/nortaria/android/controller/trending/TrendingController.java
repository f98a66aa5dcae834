/*
 * Keeps one shared, in-memory copy of a trending feed (players, stories, popular music and new
 * music) loaded over HTTP, and pushes it to a single weakly held listener. start loads the feed,
 * or replays the cached lists if the status is already ACTIVE. stop schedules a disconnect on the
 * shared Handler, which start, forceRefresh and forceStop cancel. After a successful load, a
 * keep-alive request repeats while the status stays ACTIVE, and updatePlayer merges pushed JSON
 * player updates into the sorted list. A broadcast receiver registered by start reacts to network
 * and session changes, and disconnect unregisters it.
 */
package com.nortaria.android.controller.trending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.NewMusic;
import com.nortaria.android.models.PopularMusic;
import com.nortaria.android.models.TrendingList;
import com.nortaria.android.models.TrendingPlayer;
import com.nortaria.android.models.VideoStory;
import com.nortaria.android.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public class TrendingController {

    /**
     * onRefreshed receives the controller's own list fields rather than new lists, so later
     * changes made here show up in the same instances the listener holds.
     */
    public interface TrendingPlayerListener {
        void onRefreshed(ArrayList<TrendingPlayer> players, ArrayList<VideoStory> stories, ArrayList<PopularMusic> popularMusics, ArrayList<NewMusic> newMusics);

        void onAdded(TrendingPlayer player);

        void onMoved(TrendingPlayer player, int fromPosition, int toPosition);

        void onLoading();

        void onLoadFailed();
    }

    /**
     * Delay before the disconnect posted by stop runs: 3 * 60,000 ms = 180,000 ms.
     */
    private final long CANCEL_DELAY_TIME = 3 * (1000L * 60L); // 3min
    /**
     * Every notification checks both the reference and its target, so a collected listener simply
     * receives no calls.
     */
    private WeakReference<TrendingPlayerListener> mListener;
    private ArrayList<TrendingPlayer> mPlayerList = new ArrayList<>();
    private ArrayList<VideoStory> mStories = new ArrayList<>();
    private ArrayList<PopularMusic> mPopularMusics = new ArrayList<>();
    private ArrayList<NewMusic> mNewMusics = new ArrayList<>();
    /**
     * Each keep-alive is posted only after the previous request finishes, so the 60,000 ms gap is
     * counted from that response or failure.
     */
    private final long INTERVAL_KEEP_ALIVE = 1000L * 60L; // 1min

    /**
     * Replaces any earlier listener, so only one listener is notified at a time.
     */
    public void setListener(TrendingPlayerListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * INSTANCE is created when LazyHolder is first loaded, which happens on the first getInstance
     * call.
     */
    private static class LazyHolder {
        private static final TrendingController INSTANCE = new TrendingController();
    }

    private TrendingController() {
        // Starting at INIT makes the first start go to connect rather than replaying empty lists.
        setStatus(Status.INIT);
    }

    public static synchronized TrendingController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Registering the receiver does nothing if one already exists, and any pending delayed
     * disconnect from stop is cancelled. With status ACTIVE the cached lists are replayed; any
     * other status goes to connect, which ignores the call while LOADING.
     */
    public void start() {
        setupBroadcastReceiver();
        mHandler.removeCallbacks(mCancelRunnable);
        if (getStatus() == Status.ACTIVE) {
            resume();
        } else {
            connect();
        }
    }

    /**
     * Reloads even when ACTIVE, while connect's LOADING check still prevents a second request from
     * overlapping one already in flight.
     */
    public void forceRefresh() {
        mHandler.removeCallbacks(mCancelRunnable);
        connect();
    }

    // Disconnects only after a delay, so a quick restart can reuse the loaded data
    public void stop() {
        mHandler.postDelayed(mCancelRunnable, CANCEL_DELAY_TIME);
    }

    /**
     * Tears down at once instead of waiting for the delayed cancel.
     */
    public void forceStop() {
        mHandler.removeCallbacks(mCancelRunnable);
        disconnect();
    }

    private void resume() {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onRefreshed(mPlayerList, mStories, mPopularMusics, mNewMusics);
        }
        mHandler.removeCallbacks(mCancelRunnable);
    }

    /**
     * Removing the callback only stops a pending post. A keep-alive already sent still calls
     * sendKeepAlive when it completes, but with status STOP that call schedules nothing.
     */
    private void disconnect() {
        mHandler.removeCallbacks(mKeepAliveRunnable);
        unRegisterBroadcast();
        setStatus(Status.STOP);
    }

    private void connect() {
        if (getStatus() != Status.LOADING) {
            setStatus(Status.LOADING);
            if (mListener != null && mListener.get() != null) {
                mListener.get().onLoading();
            }
            // Sends the default locale's language and country as the lang and country parameters
            // of a GET request.
            new HttpRequest<>(SharyApplication.getContext(), R.string.url_trending_connect, TrendingList.class, new HttpRequest.RequestListener<TrendingList>() {
                @Override
                public void onSuccess(TrendingList list) {
                    // Each list is cleared and refilled in place so the listener's references see
                    // the new content, and players are sorted before the listener is told.
                    mPlayerList.clear();
                    mPlayerList.addAll(list.getPlayers());
                    sort();
                    mStories.clear();
                    mStories.addAll(list.getStories());
                    mPopularMusics.clear();
                    mPopularMusics.addAll(list.getPopularMusics());
                    mNewMusics.clear();
                    mNewMusics.addAll(list.getNewSongs());
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onRefreshed(mPlayerList, mStories, mPopularMusics, mNewMusics);
                    }
                    // ACTIVE must be set before sendKeepAlive, which only schedules while ACTIVE.
                    setStatus(Status.ACTIVE);
                    sendKeepAlive();
                }

                @Override
                public void onFailed() {
                    // STOP lets a later start or forceRefresh try the load again.
                    setStatus(Status.STOP);
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onLoadFailed();
                    }
                }
            }).addParam("lang", Locale.getDefault().getLanguage())
                    .addParam("country", Locale.getDefault().getCountry()).get();
        }
    }

    private void sendKeepAlive() {
        if (getStatus() == TrendingController.Status.ACTIVE) {
            mHandler.postDelayed(mKeepAliveRunnable, INTERVAL_KEEP_ALIVE);
        }
    }

    /**
     * Ignored unless ACTIVE, so updates arriving during a load or after a stop are dropped. A
     * known player that is now playing moves to the top with onMoved; an unknown playing player is
     * inserted at the top with onAdded. Any other update is replaced or inserted, then the whole
     * list is resorted and sent with onRefreshed.
     */
    public void updatePlayer(String jsonString) {
        if (getStatus() == Status.ACTIVE) {
            TrendingPlayer playerInfo = GsonParser.getInstance().fromJson(jsonString, TrendingPlayer.class);
            if (playerInfo.getMemIdx() == 13) {
                LogUtils.log("trending:" + jsonString);
            }
            boolean isFound = false;
            int i = 0;
            for (; i < mPlayerList.size(); ++i) {
                if (mPlayerList.get(i).getMemIdx() == playerInfo.getMemIdx()) {
                    // Moving to index 0 keeps playing players first without a full sort. For
                    // example, a player at index 4 that starts playing is removed at 4, inserted
                    // at 0 and reported as onMoved(player, 4, 0).
                    if (playerInfo.isPlaying()) {
                        mPlayerList.remove(i);
                        mPlayerList.add(0, playerInfo);
                        if (mListener != null && mListener.get() != null) {
                            mListener.get().onMoved(playerInfo, i, 0);
                        }
                        return;
                    }
                    // A player that is not playing is replaced in place, and the sort below fixes
                    // its position.
                    mPlayerList.set(i, playerInfo);
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                // A new player that is not playing sits at index 0 only until the sort below moves
                // it behind the playing players.
                mPlayerList.add(0, playerInfo);
                if (playerInfo.isPlaying()) {
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onAdded(playerInfo);
                    }
                    return;
                }
            }
            sort();
            if (mListener != null && mListener.get() != null) {
                mListener.get().onRefreshed(mPlayerList, mStories, mPopularMusics, mNewMusics);
            }
        }
    }

    // Playing players first, the rest ordered by end time
    private void sort() {
        // Collections.sort is stable, so players that compare as equal, such as those missing an
        // end time, keep their current relative order.
        Collections.sort(mPlayerList, new Comparator<TrendingPlayer>() {
            @Override
            public int compare(TrendingPlayer player1, TrendingPlayer player2) {
                // Playing players sort before non-playing ones. Within the same state, earlier end
                // times come first. A null end on either player counts as equal.
                if (player1.isPlaying() != player2.isPlaying()) {
                    // Example: player1 stopped and player2 playing returns 1, so player2 is
                    // ordered first.
                    if (!player1.isPlaying() && player2.isPlaying()) return 1;
                    else return (player1.isPlaying() && !player2.isPlaying()) ? -1 : 0;
                } else {
                   return (player1.getEnd() == null || player2.getEnd() == null) ? 0 : player1.getEnd().compareTo(player2.getEnd());
                }
            }
        });
    }

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * the singleton, and both runnables below run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Each run sends one keep-alive and reschedules itself through sendKeepAlive on both success
     * and failure. When no user is logged in, nothing is sent or rescheduled, so the loop ends
     * until the next successful load.
     */
    private Runnable mKeepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (User.isLogin()) {
                new HttpRequest<>(SharyApplication.getContext(), R.string.url_trending_keep_alive, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject root) {
                        sendKeepAlive();
                    }

                    @Override
                    public void onFailed() {
                        sendKeepAlive();
                    }
                }).get();
            }
        }
    };
    /**
     * Posted by stop; it runs disconnect after CANCEL_DELAY_TIME unless start, forceRefresh or
     * forceStop removes it first.
     */
    private Runnable mCancelRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The null check keeps repeated start calls from registering a second receiver.
     */
    private void setupBroadcastReceiver() {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                        // Network regained runs start while a screen listens, which reloads
                        // because losing the network left the status at STOP.
                        if (isConnected) {
                            if (mListener != null && mListener.get() != null) start();
                        } else {
                            // The receiver stays registered while offline so that it sees the
                            // network return.
                            mHandler.removeCallbacks(mKeepAliveRunnable);
                            setStatus(Status.STOP);
                        }
                    } else if (intent.getAction().equals("com.nortaria.android.session.status.changed")) {
                        // A session change reloads only when a user is logged in; otherwise the
                        // current data stays as it is.
                        if (User.isLogin()) {
                            forceRefresh();
                        }
                    }
                }
            };
            IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            f.addAction("com.nortaria.android.session.status.changed");
            SharyApplication.getContext().registerReceiver(mBroadcastReceiver, f);
        }
    }
    /**
     * Clearing the field lets the next start create and register a fresh receiver.
     */
    private void unRegisterBroadcast() {
        if (mBroadcastReceiver != null) {
            SharyApplication.getContext().unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = null;
    }

    enum Status {
        INIT, LOADING, ACTIVE, STOP
    }

    private Status mCurrentStatus;

    /**
     * Only the status accessors are synchronized on the instance; the lists and other fields are
     * not guarded.
     */
    private synchronized void setStatus(Status status) {
        mCurrentStatus = status;
    }

    private synchronized Status getStatus() {
        return mCurrentStatus;
    }

}
