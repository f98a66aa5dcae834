/*
 * Broadcasts music-share status, meaning playback position, upload progress, completion and
 * errors, to any number of registered listeners. Listeners are held through weak references, so
 * registering does not keep them alive. Every notify method posts its work to the main looper, so
 * listeners are called on the main thread even when the event comes from another thread. Cleared
 * references are pruned whenever a broadcast or removal walks the list.
 */
package com.nortaria.android.controller.chat.share;

import android.os.Handler;
import android.os.Looper;

import com.nortaria.android.models.chat.ChatRoom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MusicShareStatusNotifier {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MusicShareStatusNotifier mInstance;

    /**
     * A listener that is not referenced elsewhere can be collected and then silently stops getting
     * events; its entry is removed on the next walk.
     */
    private ArrayList<WeakReference<OnStreamStatusChangeListener>> mListeners = new ArrayList<WeakReference<OnStreamStatusChangeListener>>();
    /**
     * Bound to the main looper, so every callback runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static MusicShareStatusNotifier getInstance() {
        if (mInstance == null)
            mInstance = new MusicShareStatusNotifier();
        return mInstance;
    }

    public interface OnStreamStatusChangeListener {
        void onSharingPlay(ChatRoom chatRoom, long position, long duration, int bufferPercent);

        void onSharingDone(ChatRoom chatRoom);

        void onSharingReceiveError(ChatRoom chatRoom, String message);

        void onSharingSendError(ChatRoom chatRoom, String message);

        void onSharingSending(ChatRoom chatRoom, int percent);
    }

    public void addListener(OnStreamStatusChangeListener listener) {
        // Duplicates are not checked; a listener added twice receives each event twice until
        // removed.
        mListeners.add(new WeakReference<OnStreamStatusChangeListener>(listener));
    }

    public void removeListener(OnStreamStatusChangeListener listener) {
        // Walks backwards so removing index i does not shift entries not yet visited; removes
        // every matching entry and any cleared reference.
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
            if (item.get() == null || item.get().equals(listener)) {
                mListeners.remove(i);
            }
        }
    }

    /**
     * Values are captured at call time and delivered later on the main thread; later calls are
     * queued behind earlier ones.
     */
    public void notifyOnPlaying(final ChatRoom chatRoom, final long position, final long duration, final int bufferPercent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Backward iteration lets cleared entries be removed mid-loop without skipping
                // any.
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
                    if (item.get() != null) {
                        item.get().onSharingPlay(chatRoom, position, duration, bufferPercent);
                    } else {
                        mListeners.remove(item);
                    }
                }
            }
        });
    }

    /**
     * Delivers a completion event using the same post-and-prune pattern.
     */
    public void notifyDone(final ChatRoom chatRoom) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
                    if (item.get() != null) {
                        item.get().onSharingDone(chatRoom);
                    } else {
                        mListeners.remove(item);
                    }
                }
            }
        });
    }

    /**
     * Delivers a receiving error using the same post-and-prune pattern.
     */
    public void notifyOnReceivingError(final ChatRoom chatRoom, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
                    if (item.get() != null) {
                        item.get().onSharingReceiveError(chatRoom, errorMessage);
                    } else {
                        mListeners.remove(item);
                    }
                }
            }
        });
    }

    /**
     * Delivers a sending error using the same post-and-prune pattern.
     */
    public void notifyOnSendingError(final ChatRoom chatRoom, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
                    if (item.get() != null) {
                        item.get().onSharingSendError(chatRoom, errorMessage);
                    } else {
                        mListeners.remove(item);
                    }
                }
            }
        });
    }

    /**
     * Delivers upload progress, as a percent, using the same post-and-prune pattern.
     */
    public void notifyOnSending(final ChatRoom chatRoom, final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnStreamStatusChangeListener> item = mListeners.get(i);
                    if (item.get() != null) {
                        item.get().onSharingSending(chatRoom, percent);
                    } else {
                        mListeners.remove(item);
                    }
                }
            }
        });
    }
}
