/*
 * Holds the queue as MediaStore audio ids, with mPlayPos as an index into it, and one MediaPlayer
 * prepared with the file of the track at that position. Each synchronized public operation follows
 * the same path. It changes the queue or the position, then calls openCurrent to read the track's
 * facts and prepare the player, starting it when mIsSupposedToBePlaying is set. Last it calls
 * notifyChange, which broadcasts, saves state and refreshes the notification, the widgets and the
 * now-playing update. mHistory backs shuffle and prev, and mDelayedStop together with
 * mServiceInUse decides when the service ends itself.
 */
package com.nortaria.android.controller.musicutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.nortaria.android.R;
import com.nortaria.android.controller.music.CurrentMusicUpdateController;
import com.nortaria.android.controller.task.TaskRecentSongSaver;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.appwidget.MediaAppWidgetLargeProvider;
import com.nortaria.android.widget.appwidget.MediaAppWidgetSimpleProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the queue of MediaStore songs with one MediaPlayer. Clients bind through
 * MusicUtils.bindToService and talk to it over IMediaPlaybackService. It also takes commands from
 * startService intents (extra "command", or the action names below), from the
 * com.nortaria.android.music.musicservicecommand.* broadcasts, from its notification and from the
 * widgets. Every change is announced with the metachanged, playstatechanged and queuechanged
 * broadcasts, which also refresh the notification and the widgets.
 *
 * The queue, its position, the play position and the modes are kept in preferences, so a new
 * service instance starts where the last one stopped.
 */
public class MediaPlaybackService extends Service {

    /**
     * setShuffleMode turns any value other than SHUFFLE_NONE into SHUFFLE_NORMAL.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;

    /**
     * setRepeatMode treats any value outside these three as REPEAT_NONE.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * enqueue actions: right after the current track, or at the end of the queue.
     */
    public static final int NEXT = 2;
    public static final int LAST = 3;

    /**
     * Sent with setPackage, so only receivers in this app get them; each carries the id, artist,
     * album, track and playing extras.
     */
    public static final String PLAYSTATE_CHANGED = "com.nortaria.android.music.playstatechanged";
    public static final String META_CHANGED = "com.nortaria.android.music.metachanged";
    public static final String QUEUE_CHANGED = "com.nortaria.android.music.queuechanged";

    public static final String SERVICECMD = "com.nortaria.android.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDPLAY = "play";
    public static final String CMDPAUSE = "pause";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    /**
     * The action form of a command is SERVICECMD, a dot and the command name; handleCommand strips
     * that prefix to get the name back.
     */
    public static final String TOGGLEPAUSE_ACTION = SERVICECMD + "." + CMDTOGGLEPAUSE;
    public static final String PAUSE_ACTION = SERVICECMD + "." + CMDPAUSE;
    public static final String NEXT_ACTION = SERVICECMD + "." + CMDNEXT;
    public static final String PREVIOUS_ACTION = SERVICECMD + "." + CMDPREVIOUS;
    public static final String APPWIDGETUPDATE_ACTION = SERVICECMD + "." + CMDAPPWIDGETUPDATE;

    public static final String NOTIFICATION_CHANNEL_ID = "playback";

    private static final String PREFERENCES = "playback_state";
    /**
     * Without clients and without playback the service stops itself after this delay.
     */
    private static final int IDLE_DELAY = 60000;

    /**
     * loadTrack reads these columns by index, so this order must match its getLong and getString
     * calls.
     */
    private static final String[] TRACK_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Audio ids in play order; the same id may appear more than once.
     */
    private final ArrayList<Long> mPlayList = new ArrayList<>();
    /**
     * Index of the current track in mPlayList; -1 when the queue is empty.
     */
    private int mPlayPos = -1;
    /**
     * Queue positions played before the current one, newest last. prev() walks back through it in
     * shuffle mode, and shuffle picks only positions not in it until the round is over.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<>();
    private final Random mRandom = new Random();
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;

    private MediaPlayer mPlayer;
    /**
     * True only between a successful prepare and the next stop or reset; duration, position and
     * seek answer -1 while it is false.
     */
    private boolean mPlayerPrepared = false;
    /**
     * The play state that clients and broadcasts see. openCurrent reads it to decide whether a
     * newly prepared track starts at once, which is how a track change during playback keeps
     * playing.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * Set only when a temporary focus loss paused playback. A later focus gain then resumes it,
     * and mDelayedStop and onUnbind keep the service alive meanwhile; a user pause clears it, so
     * focus gain does not undo that pause.
     */
    private boolean mPausedByTransientLossOfFocus = false;

    // facts of the current track, read from the MediaStore when it is opened
    private long mTrackId = -1;
    private String mTrackTitle;
    private String mTrackArtist;
    private String mTrackAlbum;
    private long mTrackAlbumId = -1;
    private String mTrackPath;
    private long mTrackDuration;
    /**
     * The last track handed to TaskRecentSongSaver; play records a track only when it differs, so
     * pausing and resuming one track records it once.
     */
    private long mRecordedTrackId = -1;

    /**
     * True while a client is bound; from onUnbind until the next bind or rebind it is false and
     * idle stops are allowed.
     */
    private boolean mServiceInUse = false;
    /**
     * The id of the latest start request; stopSelf with it does nothing when a newer start arrived
     * in the meantime.
     */
    private int mServiceStartId = -1;
    /**
     * Created in a field initializer, so it posts to the thread that creates the service, the main
     * thread.
     */
    private final Handler mHandler = new Handler();
    private AudioManager mAudioManager;
    private SharedPreferences mPreferences;
    /**
     * Built once, so every bind returns the same binder.
     */
    private final IBinder mBinder = new ServiceStub(this);

    private final Runnable mDelayedStop = new Runnable() {
        @Override
        public void run() {
            // Stops only when nothing plays, no temporary focus loss waits to resume and no client
            // is bound; the full queue is saved first because the next instance reloads from it.
            if (!isPlaying() && !mPausedByTransientLossOfFocus && !mServiceInUse) {
                saveQueue(true);
                stopSelf(mServiceStartId);
            }
        }
    };

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss clears the flag, so a later gain does not resume playback.
                    mPausedByTransientLossOfFocus = false;
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A loss that only asks to lower the volume is treated like any temporary loss and
                // pauses.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Only a pause of actual playback is marked. The flag is set after pause(),
                    // which leaves it alone, so this pause counts as one to undo.
                    if (isPlaying()) {
                        pause();
                        mPausedByTransientLossOfFocus = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only a pause caused by a temporary loss; a gain after a user pause
                    // or a permanent loss does nothing.
                    if (mPausedByTransientLossOfFocus) {
                        mPausedByTransientLossOfFocus = false;
                        play();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // Notification channels exist from API 26 on; low importance means the playback
        // notification makes no sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW));
        }

        // The player must exist before reloadQueue, which prepares the saved track in it.
        createPlayer();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICECMD);
        filter.addAction(TOGGLEPAUSE_ACTION);
        filter.addAction(PAUSE_ACTION);
        filter.addAction(NEXT_ACTION);
        filter.addAction(PREVIOUS_ACTION);
        filter.addAction(APPWIDGETUPDATE_ACTION);
        // Command broadcasts reach handleCommand here, the same path that startService intents
        // take.
        registerReceiver(mIntentReceiver, filter);

        // Restores the queue, position, modes and play position, so a client that binds sees the
        // previous state without playback starting.
        reloadQueue();

        // stops the service again when nobody binds or plays within the idle delay
        mHandler.postDelayed(mDelayedStop, IDLE_DELAY);
    }

    @Override
    public void onDestroy() {
        // Saved before the player is released, so the play position can still be read.
        saveQueue(true);
        mIsSupposedToBePlaying = false;
        // Removes mDelayedStop and every other pending runnable, so nothing runs on the destroyed
        // service.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mIntentReceiver);
        mAudioManager.abandonAudioFocus(mAudioFocusListener);

        // The helper is updated once more with the stopped state, and then released.
        MediaNotificationHelper helper = MediaNotificationHelper.getInstance(this);
        helper.update();
        helper.release();
        stopForeground(true);

        // The effects are released before the player whose session they are attached to.
        MusicUtils.releaseEqualizer();
        mPlayer.release();
        mPlayerPrepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client keeps the service alive, so a pending idle stop is cancelled.
        mHandler.removeCallbacks(mDelayedStop);
        mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mHandler.removeCallbacks(mDelayedStop);
        mServiceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        saveQueue(true);
        // An unbound service that is neither playing nor waiting for focus stops at once, without
        // the idle delay.
        if (!isPlaying() && !mPausedByTransientLossOfFocus) {
            stopSelf(mServiceStartId);
        }
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for stopSelf, so an idle stop cannot end a start request that came later.
        mServiceStartId = startId;
        mHandler.removeCallbacks(mDelayedStop);
        // After the system kills and recreates a sticky service, it calls onStartCommand with a
        // null intent, which carries no command.
        if (intent != null) {
            handleCommand(intent);
        }
        // runs again after the idle delay, and stops the service only if it is idle by then
        mHandler.postDelayed(mDelayedStop, IDLE_DELAY);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * A command comes as the "command" extra, or as the last part of a musicservicecommand
     * action.
     */
    private void handleCommand(Intent intent) {
        // The extra wins over the action. An action ending in ".next" without an extra becomes
        // "next", while the bare SERVICECMD action without the extra has no command and is
        // ignored.
        String cmd = intent.getStringExtra(CMDNAME);
        String action = intent.getAction();
        if (cmd == null && action != null && action.startsWith(SERVICECMD + ".")) {
            cmd = action.substring(SERVICECMD.length() + 1);
        }
        LogUtils.log("MediaPlaybackService:command:" + cmd);
        if (cmd == null) {
            return;
        }
        switch (cmd) {
            case CMDPLAY:
                play();
                break;
            case CMDPAUSE:
                pause();
                // Cleared after the pause, so a later focus gain does not resume what the user
                // paused.
                mPausedByTransientLossOfFocus = false;
                break;
            case CMDTOGGLEPAUSE:
                if (isPlaying()) {
                    pause();
                    mPausedByTransientLossOfFocus = false;
                } else {
                    play();
                }
                break;
            case CMDNEXT:
                gotoNext(true);
                break;
            case CMDPREVIOUS:
                prev();
                break;
            case CMDAPPWIDGETUPDATE:
                // Repaints both widget kinds with the current track, without a broadcast or any
                // state change.
                MediaAppWidgetSimpleProvider.getInstance().notifyChange(this, META_CHANGED);
                MediaAppWidgetLargeProvider.getInstance().notifyChange(this, META_CHANGED);
                break;
        }
    }

    private void createPlayer() {
        mPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off; the
        // player holds it only while it plays.
        mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the natural end the next track is chosen without force, so the repeat and
                // end-of-queue rules apply.
                gotoNext(false);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.log("MediaPlaybackService:error:" + what + "," + extra);
                // A failed player is replaced; the track stays selected but playback stops.
                mPlayer.release();
                // With the flag false, the next play() prepares the selected track again in the
                // new player.
                mPlayerPrepared = false;
                createPlayer();
                mIsSupposedToBePlaying = false;
                notifyChange(PLAYSTATE_CHANGED);
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });
        // The effects follow the player's audio session.
        MusicUtils.initEqualizer(mPlayer, this);
    }

    // ---------------------------------------------------------------- queue

    public synchronized void open(long[] list, int position) {
        // Remembered so META_CHANGED goes out only when the selected track really changed.
        long oldId = getAudioId();
        // The list counts as new when its length or any id differs; an identical list keeps the
        // queue and sends no QUEUE_CHANGED.
        boolean newList = list.length != mPlayList.size();
        for (int i = 0; !newList && i < list.length; i++) {
            newList = mPlayList.get(i) != list[i];
        }
        if (newList) {
            mPlayList.clear();
            for (long id : list) {
                mPlayList.add(id);
            }
            notifyChange(QUEUE_CHANGED);
        }
        // Always reset, since old positions may now point to other tracks.
        mHistory.clear();
        if (mPlayList.isEmpty()) {
            mPlayPos = -1;
        } else if (position >= 0 && position < mPlayList.size()) {
            mPlayPos = position;
        } else if (mShuffleMode != SHUFFLE_NONE) {
            // A position out of range, such as -1, picks a random track in shuffle mode and the
            // first track otherwise.
            mPlayPos = mRandom.nextInt(mPlayList.size());
        } else {
            mPlayPos = 0;
        }
        // A track that was playing carries on with the new track, because openCurrent starts the
        // player when mIsSupposedToBePlaying is set.
        openCurrent();
        if (oldId != getAudioId()) {
            notifyChange(META_CHANGED);
        }
    }

    public synchronized long[] getQueue() {
        long[] list = new long[mPlayList.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = mPlayList.get(i);
        }
        return list;
    }

    public synchronized int getQueuePosition() {
        return mPlayPos;
    }

    public synchronized void setQueuePosition(int index, boolean play) {
        if (index < 0 || index >= mPlayList.size()) {
            return;
        }
        // The track being left goes into the history, so prev in shuffle mode can return to it.
        if (mPlayPos >= 0) {
            mHistory.add(mPlayPos);
        }
        mPlayPos = index;
        // Cleared before openCurrent, so the new track is prepared but not started; that is the
        // move without playing.
        if (!play && mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
        openCurrent();
        if (play) {
            play();
        }
        notifyChange(META_CHANGED);
    }

    public synchronized void moveQueueItem(int from, int to) {
        int size = mPlayList.size();
        if (from < 0 || from >= size || to < 0 || to >= size || from == to) {
            return;
        }
        // Example: queue [a,b,c,d] with b current at 1. Moving 0 to 2 gives [b,c,a,d], so b is now
        // at 0 and mPlayPos drops by one. Moving 3 to 1 instead gives [a,d,b,c], and mPlayPos
        // rises to 2.
        mPlayList.add(to, mPlayList.remove(from));
        if (mPlayPos == from) {
            mPlayPos = to;
        } else if (from < mPlayPos && to >= mPlayPos) {
            mPlayPos--;
        } else if (from > mPlayPos && to <= mPlayPos) {
            mPlayPos++;
        }
        // The history positions no longer match the moved entries, so it is dropped.
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Removes every occurrence of the song and returns how many went. When the current track goes,
     * the track that moves into its place is opened, and it keeps playing if the removed one was.
     */
    public synchronized int removeTrack(long id) {
        int removed = 0;
        boolean currentRemoved = false;
        // Runs from the end so a removal does not shift indices still to be checked, and each
        // index is compared with mPlayPos before earlier removals lower it.
        for (int i = mPlayList.size() - 1; i >= 0; i--) {
            if (mPlayList.get(i) == id) {
                mPlayList.remove(i);
                removed++;
                // Example: queue [x,a,x,b] with b current at 3, removing x. Index 2 goes, then
                // index 0, each lowering mPlayPos, so b ends at 1 in [a,b].
                if (i < mPlayPos) {
                    mPlayPos--;
                } else if (i == mPlayPos) {
                    // mPlayPos now points to the entry that followed the removed one.
                    currentRemoved = true;
                }
            }
        }
        if (removed == 0) {
            return 0;
        }
        mHistory.clear();
        if (currentRemoved) {
            if (mPlayList.isEmpty()) {
                mPlayPos = -1;
                stopPlayer();
                clearTrack();
                if (mIsSupposedToBePlaying) {
                    mIsSupposedToBePlaying = false;
                    notifyChange(PLAYSTATE_CHANGED);
                }
            } else {
                // When the removed current track was the last entry, playback wraps to the first
                // track.
                if (mPlayPos >= mPlayList.size()) {
                    mPlayPos = 0;
                }
                // openCurrent starts the new track when the removed one was playing.
                openCurrent();
            }
            notifyChange(META_CHANGED);
        }
        notifyChange(QUEUE_CHANGED);
        return removed;
    }

    public synchronized void enqueue(long[] list, int action) {
        if (list == null || list.length == 0) {
            return;
        }
        boolean wasEmpty = mPlayList.isEmpty();
        // NEXT inserts right after the current track, while LAST, any other action or an empty
        // queue append. Example: with the current track at 2, two ids with NEXT land at 3 and 4.
        int at = (action == NEXT && !wasEmpty) ? mPlayPos + 1 : mPlayList.size();
        for (int i = 0; i < list.length; i++) {
            mPlayList.add(at + i, list[i]);
        }
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
        // On an empty queue the first added track becomes current and is prepared.
        if (wasEmpty) {
            mPlayPos = 0;
            openCurrent();
            notifyChange(META_CHANGED);
        }
    }

    // ---------------------------------------------------------------- playback

    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
    }

    /**
     * With an empty queue the whole library is queued first, as the player screen does.
     */
    public synchronized void play() {
        // Returns without playing when the device has no songs.
        if (mPlayList.isEmpty()) {
            long[] all = MusicUtils.getAllSongs(this);
            if (all.length == 0) {
                return;
            }
            open(all, 0);
        }
        // An unprepared player, after an error or a failed open, is prepared again; if that fails
        // too, play does nothing.
        if (!mPlayerPrepared) {
            openCurrent();
            if (!mPlayerPrepared) {
                return;
            }
        }
        // Playing cancels a pending idle stop.
        mHandler.removeCallbacks(mDelayedStop);
        // Focus is requested on every play; the focus listener then pauses and resumes on changes.
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Registered on every play, so headset buttons reach this service while it is the active
        // player.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName()));
        // The stream players of the chat share take the effects over, so they come back here.
        MusicUtils.initEqualizer(mPlayer, this);
        mPlayer.start();
        // Recorded once per track, on its first play.
        if (mRecordedTrackId != mTrackId) {
            mRecordedTrackId = mTrackId;
            TaskRecentSongSaver.getInstance().add(mTrackId, mTrackTitle, mTrackAlbum, mTrackArtist, mTrackDuration);
        }
        // The broadcast goes out only on a real change from paused to playing.
        if (!mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public synchronized void pause() {
        // Pausing a MediaPlayer that is not started is an invalid state, so the player is paused
        // only while it actually plays.
        if (mPlayerPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        if (mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
        // Without clients the idle timer restarts from now, so an unattended pause stops the
        // service after the delay.
        if (!mServiceInUse) {
            mHandler.removeCallbacks(mDelayedStop);
            mHandler.postDelayed(mDelayedStop, IDLE_DELAY);
        }
    }

    public synchronized void prev() {
        if (mPlayList.isEmpty()) {
            return;
        }
        // In shuffle the newest history entry is taken back, and an entry beyond a shrunken queue
        // falls back to 0. Without shuffle or history, prev steps back one and wraps from the
        // first track to the last.
        if (mShuffleMode != SHUFFLE_NONE && !mHistory.isEmpty()) {
            int pos = mHistory.remove(mHistory.size() - 1);
            mPlayPos = pos < mPlayList.size() ? pos : 0;
        } else if (mPlayPos > 0) {
            mPlayPos--;
        } else {
            mPlayPos = mPlayList.size() - 1;
        }
        // prev always starts playback, even from a pause.
        openCurrent();
        play();
        notifyChange(META_CHANGED);
    }

    /**
     * force is true for a user's skip and false at the end of a track. At the end of the queue
     * playback stops unless the queue repeats or the skip is forced; repeat of the current track
     * applies only to the end of a track.
     */
    public synchronized void gotoNext(boolean force) {
        if (mPlayList.isEmpty()) {
            return;
        }
        int pos = getNextPosition(force);
        // -1 means the end of the queue with no repeat: playback stops, but the track stays
        // selected and prepared.
        if (pos < 0) {
            if (mIsSupposedToBePlaying) {
                mIsSupposedToBePlaying = false;
                notifyChange(PLAYSTATE_CHANGED);
            }
            return;
        }
        // Replaying the same track, with repeat current or a one-track shuffle, adds nothing to
        // the history.
        if (pos != mPlayPos) {
            mHistory.add(mPlayPos);
        }
        mPlayPos = pos;
        openCurrent();
        play();
        notifyChange(META_CHANGED);
    }

    private int getNextPosition(boolean force) {
        int size = mPlayList.size();
        // Repeat current replays only at the natural end; a forced skip moves on.
        if (mRepeatMode == REPEAT_CURRENT && !force) {
            return mPlayPos;
        }
        if (mShuffleMode != SHUFFLE_NONE) {
            // Candidates are all positions except the current one and those already played this
            // round. Example: size 4, current 1 and history [0,3] leave only 2.
            ArrayList<Integer> left = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                if (i != mPlayPos && !mHistory.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                // every track had its turn in this round
                if (mRepeatMode != REPEAT_ALL && !force) {
                    return -1;
                }
                mHistory.clear();
                for (int i = 0; i < size; i++) {
                    // A new round may pick any track except the one just played, unless it is the
                    // only track.
                    if (i != mPlayPos || size == 1) {
                        left.add(i);
                    }
                }
            }
            return left.get(mRandom.nextInt(left.size()));
        }
        // Without shuffle, the last track wraps to 0 on repeat all or a forced skip and ends
        // playback otherwise.
        if (mPlayPos >= size - 1) {
            if (mRepeatMode == REPEAT_NONE && !force) {
                return -1;
            }
            return 0;
        }
        return mPlayPos + 1;
    }

    /**
     * Milliseconds from the player; -1 without a prepared track.
     */
    public long duration() {
        return mPlayerPrepared ? mPlayer.getDuration() : -1;
    }

    public long position() {
        return mPlayerPrepared ? mPlayer.getCurrentPosition() : -1;
    }

    public long seek(long pos) {
        if (!mPlayerPrepared) {
            return -1;
        }
        // Clamped to the track: seek(-500) goes to 0, and a position past the end goes to the
        // duration, which is also returned.
        if (pos < 0) {
            pos = 0;
        }
        if (pos > mPlayer.getDuration()) {
            pos = mPlayer.getDuration();
        }
        // MediaPlayer takes the position as int milliseconds.
        mPlayer.seekTo((int) pos);
        return pos;
    }

    public int getShuffleMode() {
        return mShuffleMode;
    }

    public synchronized void setShuffleMode(int mode) {
        // Any non-zero mode becomes SHUFFLE_NORMAL, so callers can only switch shuffle on or off.
        int newMode = mode == SHUFFLE_NONE ? SHUFFLE_NONE : SHUFFLE_NORMAL;
        if (newMode == mShuffleMode) {
            return;
        }
        mShuffleMode = newMode;
        // A change of mode starts a fresh round with an empty history.
        mHistory.clear();
        // Only the position and the modes are saved; a mode change sends no broadcast.
        saveQueue(false);
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public synchronized void setRepeatMode(int mode) {
        if (mode == REPEAT_CURRENT || mode == REPEAT_ALL) {
            mRepeatMode = mode;
        } else {
            mRepeatMode = REPEAT_NONE;
        }
        // As with shuffle, only the small state is saved and nothing is broadcast.
        saveQueue(false);
    }

    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    // ---------------------------------------------------------------- current track

    public synchronized long getAudioId() {
        return mTrackId;
    }

    public synchronized String getTrackName() {
        return mTrackTitle;
    }

    public synchronized String getArtistName() {
        return mTrackArtist;
    }

    public synchronized String getAlbumName() {
        return mTrackAlbum;
    }

    public synchronized long getAlbumId() {
        return mTrackAlbumId;
    }

    public synchronized String getPath() {
        return mTrackPath;
    }

    /**
     * Reads the facts of the song at mPlayPos and prepares the player with its file. A song that
     * is gone or cannot be opened is skipped, trying each queue entry at most once. While playing
     * the new track starts at once.
     */
    private void openCurrent() {
        // The old track is stopped and its facts cleared before anything is read, so a failure
        // leaves no stale title or id.
        stopPlayer();
        clearTrack();
        if (mPlayPos < 0 || mPlayPos >= mPlayList.size()) {
            return;
        }
        // Each failure moves on to the next entry, wrapping around. With 3 entries and mPlayPos 2,
        // the tries are 2, 0 and 1, so each entry is tried once and mPlayPos ends where it started
        // if all fail.
        for (int tries = 0; tries < mPlayList.size(); tries++) {
            if (loadTrack(mPlayList.get(mPlayPos)) && preparePlayer(mTrackPath)) {
                // Keeps playing across a track change; when not playing, the new track waits
                // prepared.
                if (mIsSupposedToBePlaying) {
                    mPlayer.start();
                }
                return;
            }
            LogUtils.log("MediaPlaybackService:cannot open " + mPlayList.get(mPlayPos));
            clearTrack();
            mPlayPos = (mPlayPos + 1) % mPlayList.size();
        }
        // nothing in the queue can be played
        if (mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private boolean loadTrack(long id) {
        // Queries one row by id; the id goes in as a selection argument.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (c == null) {
            return false;
        }
        try {
            // No row means the song is gone from the MediaStore.
            if (!c.moveToFirst()) {
                return false;
            }
            mTrackId = c.getLong(0);
            mTrackTitle = c.getString(1);
            mTrackArtist = c.getString(2);
            mTrackAlbum = c.getString(3);
            mTrackAlbumId = c.getLong(4);
            mTrackPath = c.getString(5);
            mTrackDuration = c.getLong(6);
            // A row without a file path counts as unplayable; fields already set are then cleared
            // by openCurrent.
            return mTrackPath != null;
        } finally {
            c.close();
        }
    }

    private boolean preparePlayer(String path) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(path);
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            mPlayer.prepare();
            mPlayerPrepared = true;
            return true;
        } catch (Exception e) {
            // IOException for a file the decoder refuses, runtime exceptions for a bad state or
            // source
            LogUtils.log("MediaPlaybackService:prepare failed:" + path + ":" + e);
            // Reset returns the player to the idle state, so the next setDataSource call is valid.
            mPlayer.reset();
            mPlayerPrepared = false;
            return false;
        }
    }

    private void stopPlayer() {
        if (mPlayerPrepared) {
            // stop() is valid only on a prepared player, while reset works in every state but
            // released.
            mPlayer.stop();
        }
        mPlayer.reset();
        mPlayerPrepared = false;
    }

    /**
     * -1 marks that no track is selected; getAudioId then returns -1, and notifyChange skips the
     * now-playing update.
     */
    private void clearTrack() {
        mTrackId = -1;
        mTrackTitle = null;
        mTrackArtist = null;
        mTrackAlbum = null;
        mTrackAlbumId = -1;
        mTrackPath = null;
        mTrackDuration = 0;
    }

    // ---------------------------------------------------------------- state out

    /**
     * Sends the change with the current track's facts, stores the queue state, and refreshes the
     * notification and the widgets on track and play state changes.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what);
        i.setPackage(getPackageName());
        // The extras are read at sending time, so they describe the state after the change.
        i.putExtra("id", getAudioId());
        i.putExtra("artist", getArtistName());
        i.putExtra("album", getAlbumName());
        i.putExtra("track", getTrackName());
        i.putExtra("playing", isPlaying());
        sendBroadcast(i);

        // Only a queue change rewrites the queue string; every other change saves the position,
        // the play position and the modes.
        saveQueue(QUEUE_CHANGED.equals(what));

        if (!QUEUE_CHANGED.equals(what)) {
            // When not playing, the service leaves the foreground state and its notification is
            // removed before the helper refreshes it.
            if (!isPlaying()) {
                stopForeground(true);
            }
            MediaNotificationHelper.getInstance(this).update();
            MediaAppWidgetSimpleProvider.getInstance().notifyChange(this, what);
            MediaAppWidgetLargeProvider.getInstance().notifyChange(this, what);
            // now playing, for friends, trending and the song's listeners (signed-in members only)
            if (getAudioId() >= 0) {
                // Reached only with a selected track; duration and position are -1 while the
                // player is unprepared.
                CurrentMusicUpdateController.getInstance().update(getAudioId(), isPlaying(), duration(), position());
            }
        }
    }

    /**
     * The queue is written as comma separated ids, only when full is set; position, play position
     * and modes always.
     */
    private void saveQueue(boolean full) {
        SharedPreferences.Editor ed = mPreferences.edit();
        if (full) {
            StringBuilder q = new StringBuilder();
            for (int i = 0; i < mPlayList.size(); i++) {
                if (i > 0) {
                    q.append(',');
                }
                q.append(mPlayList.get(i));
            }
            ed.putString("queue", q.toString());
        }
        ed.putInt("curpos", mPlayPos);
        // Read only from a prepared player; otherwise the last saved play position stays as it
        // was.
        if (mPlayerPrepared) {
            ed.putLong("seekpos", mPlayer.getCurrentPosition());
        }
        ed.putInt("repeatmode", mRepeatMode);
        ed.putInt("shufflemode", mShuffleMode);
        SharedPreferencesCompat.apply(ed);
    }

    private void reloadQueue() {
        mRepeatMode = mPreferences.getInt("repeatmode", REPEAT_NONE);
        mShuffleMode = mPreferences.getInt("shufflemode", SHUFFLE_NONE);
        String q = mPreferences.getString("queue", "");
        mPlayList.clear();
        if (q.length() > 0) {
            // Example: "12,x,15" gives the queue [12,15], which shifts later entries, so the saved
            // curpos may then point to another track.
            for (String id : q.split(",")) {
                try {
                    mPlayList.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // a damaged entry is left out
                }
            }
        }
        int pos = mPreferences.getInt("curpos", 0);
        if (mPlayList.isEmpty()) {
            mPlayPos = -1;
            return;
        }
        // A saved position outside the restored queue falls back to the first track.
        mPlayPos = (pos >= 0 && pos < mPlayList.size()) ? pos : 0;
        openCurrent();
        long seekpos = mPreferences.getLong("seekpos", 0);
        // The play position is restored only when it lies inside the prepared track, such as 30000
        // into a 200000 ms track; 0 or a value past the end starts from the beginning.
        if (mPlayerPrepared && seekpos > 0 && seekpos < duration()) {
            seek(seekpos);
        }
    }

    /**
     * The binder clients get. It holds the service weakly, so a client that keeps the binder does
     * not keep a destroyed service.
     */
    static class ServiceStub extends IMediaPlaybackService.Stub {
        private final WeakReference<MediaPlaybackService> mService;

        ServiceStub(MediaPlaybackService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void open(long[] list, int position) {
            mService.get().open(list, position);
        }

        @Override
        public long[] getQueue() {
            return mService.get().getQueue();
        }

        @Override
        public int getQueuePosition() {
            return mService.get().getQueuePosition();
        }

        @Override
        public void setQueuePosition(int index, boolean play) {
            mService.get().setQueuePosition(index, play);
        }

        @Override
        public void moveQueueItem(int from, int to) {
            mService.get().moveQueueItem(from, to);
        }

        @Override
        public int removeTrack(long id) {
            return mService.get().removeTrack(id);
        }

        @Override
        public void enqueue(long[] list, int action) {
            mService.get().enqueue(list, action);
        }

        @Override
        public boolean isPlaying() {
            return mService.get().isPlaying();
        }

        @Override
        public void play() {
            mService.get().play();
        }

        @Override
        public void pause() {
            mService.get().pause();
        }

        @Override
        public void next() {
            // A client's next is a forced skip, so it moves on even with repeat current or at the
            // end of the queue.
            mService.get().gotoNext(true);
        }

        @Override
        public void prev() {
            mService.get().prev();
        }

        @Override
        public long duration() {
            return mService.get().duration();
        }

        @Override
        public long position() {
            return mService.get().position();
        }

        @Override
        public long seek(long pos) {
            return mService.get().seek(pos);
        }

        @Override
        public String getTrackName() {
            return mService.get().getTrackName();
        }

        @Override
        public String getArtistName() {
            return mService.get().getArtistName();
        }

        @Override
        public long getAudioId() {
            return mService.get().getAudioId();
        }

        @Override
        public String getPath() {
            return mService.get().getPath();
        }

        @Override
        public int getRepeatMode() {
            return mService.get().getRepeatMode();
        }

        @Override
        public void setRepeatMode(int mode) {
            mService.get().setRepeatMode(mode);
        }

        @Override
        public int getShuffleMode() {
            return mService.get().getShuffleMode();
        }

        @Override
        public void setShuffleMode(int mode) {
            mService.get().setShuffleMode(mode);
        }

        @Override
        public int getAudioSessionId() {
            return mService.get().getAudioSessionId();
        }
    }
}
