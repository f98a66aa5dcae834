/*
 * Handles a friend's now-playing push message. parse turns the JSON string stored under "data"
 * into a CurrentSong. saveAndBroadcast then starts a task that writes the song to the local friend
 * table. Only for a known friend does the task recount the friends-play badge and rebroadcast the
 * original bundle; for an unknown friend it asks for a SYNC_FRIEND instead. Separately, a playing
 * song may raise a notification, limited to one per friend every six hours through a timestamp
 * kept in preferences, and never while HomeActivity is visible.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.models.CurrentSong;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendCurrentSongController {
    Context mContext;

    public FriendCurrentSongController(Context context) {
        mContext = context;
    }

    public void saveAndBroadcast(Bundle data) {
        CurrentSong song = parse(data);
        if (song != null) {
            updateFriendDbAndBroadcast(data, song);
            // The notification is decided on the calling thread, apart from the task's database
            // check, so it does not wait for the friend lookup.
            if (song.isPlaying()) {
                displayNotification(song);
            }
        }
    }

    public CurrentSong parse(Bundle data) {
        CurrentSong song = null;
        try {
            // A missing key or a mistyped value throws JSONException. The catch block then turns
            // the result into null, so callers never get a partly filled song.
            JSONObject jsonObject = new JSONObject(data.getString("data"));
            song = new CurrentSong();
            song.setMemIdx(jsonObject.getLong("mem_idx"));
            song.setMemName(jsonObject.getString("mem_name"));

            JSONObject jsonMusic = jsonObject.getJSONObject("music");
            song.setSongId(jsonMusic.getLong("current_song_id"));
            song.setTitle(jsonMusic.getString("current_song_title"));
            song.setArtist(jsonMusic.getString("current_song_artist"));
            song.setStart(jsonMusic.getString("current_song_starttime"));
            song.setEnd(jsonMusic.getString("current_song_endtime"));
            song.setDuration(jsonMusic.getLong("current_song_duration"));
            song.setIsPlaying(jsonMusic.getBoolean("current_song_isplaying"));

        } catch (JSONException e) {
            e.printStackTrace();
            song = null;
        }
        return song;
    }

    private void updateFriendDbAndBroadcast(Bundle bundle, CurrentSong song) {
        new Task(bundle).execute(song);
    }

    private void displayNotification(CurrentSong song) {
        // check 친구 설정
        if (!SettingController.getNotificationFriendsOnlineSetting(mContext)) {
            return;
        }

        // 6시간에 한번
        if (checkAlreadyDisplayedOnNotification(song.getMemIdx())) {
            return;
        }

        // 홈화면이면 중지
        if (HomeActivity.mIsVisible) {
            return;
        }

        // The timestamp is saved before the message is built, so an empty message still starts a
        // new six-hour window for this friend.
        setFriendsPlayDisplayed(song.getMemIdx());

        // 메시지 생성
        String message = song.getNotificationMessage(mContext, false);
        if (message.equals("")) {
            return;
        }

        // 노티바 생성
        Intent intent = new Intent(mContext, HomeActivity.class);
        // The MODE extra carries the ordinal that tells HomeActivity to open the friend-play view.
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instead of stacking a new one.
        intent.putExtra("MODE", NaviUtils.HomeInitMode.FRIEND_PLAY.ordinal());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationUtil.show(mContext, intent, mContext.getString(R.string.app_name), message);
    }

    private boolean checkAlreadyDisplayedOnNotification(long memIdx) {
        String saveKey = "friend_play_time:" + memIdx;

        long curTime = DateUtils.getUTCTime();
        // When nothing has been saved yet the default is -1, so the difference is huge and the
        // method returns false.
        long lastTime = PreferenceUtils.get(mContext, saveKey, -1L);
        // The window is 6 × 3600 × 1000 = 21,600,000 ms. If the last notification was 5 hours ago
        // (18,000,000 ms), this one is suppressed; at 7 hours (25,200,000 ms) it is shown.
        if (curTime - lastTime > (6 * 3600 * 1000)) {
            return false;
        }
        return true;
    }

    private void setFriendsPlayDisplayed(long memIdx) {
        String saveKey = "friend_play_time:" + memIdx;

        long curTime = DateUtils.getUTCTime();
        PreferenceUtils.set(mContext, saveKey, curTime);
    }

    class Task extends AsyncTask<CurrentSong, Void, CurrentSong> {
        /**
         * The original push bundle is kept so the broadcast forwards it as received, not rebuilt
         * from the parsed song.
         */
        Bundle mBundle;

        public Task(Bundle bundle) {
            mBundle = bundle;
        }

        @Override
        protected CurrentSong doInBackground(CurrentSong... params) {
            CurrentSong song = params[0];

            com.nortaria.android.controller.task.Database db = com.nortaria.android.controller.task.Database.getInstance(mContext);
            db.open();
            try {
                if (db.checkFriendExists(song.getMemIdx())) {
                    db.updateFriendCurrentSong(song.getMemIdx(), song.getSongId(),
                            song.getTitle(), song.getArtist(), song.getStart(), song.getEnd(),
                            song.getDuration());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putLong("mem_idx", song.getMemIdx());
                    CommonUtils.sendBackgroundCommand(mContext, Constants.BackgroundCommand.SYNC_FRIEND, bundle);
                    // Returning null tells onPostExecute to skip the badge recount and the
                    // broadcast until the sync has added this friend.
                    song = null; // disable broadcast
                }
            } finally {
                db.close();
            }
            return song;
        }

        @Override
        protected void onPostExecute(CurrentSong song) {
            super.onPostExecute(song);
            if (song != null) {
                // Runs on the main thread after the database write, so the badge count already
                // includes this song.
                BadgeController.getInstance().calcFriendsPlayBadgeCount();
                BroadcastController.sendFriendCurrentMusicInfo(mBundle);
            }
        }
    }
}
