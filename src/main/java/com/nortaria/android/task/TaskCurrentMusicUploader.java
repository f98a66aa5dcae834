/*
 * Sends the playing song's state to the server and debounces rapid updates. Each update call
 * cancels the pending TaskUploader, turns duration and position into start and end timestamps, and
 * starts a new task. After a two-second wait, the task looks up the song's remote id. If no id is
 * known and the play screen is hidden, it starts a match check instead of uploading; otherwise it
 * queues an HTTP job carrying the song, its times, the id and the current location.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.FragmentPlay;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.SerializedHttpPool;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.network.ServerMusicConnector;

import java.util.Date;

/**
 * Uploads the current song state to the server.
 * If the song is not registered yet, starts a match check instead.
 */
public class TaskCurrentMusicUploader {
    /**
     * The most recent upload task, and the only one that may still reach the network.
     */
    TaskUploader uploader;

    public static TaskCurrentMusicUploader instance;

    public static TaskCurrentMusicUploader getInstance() {
        if (instance == null)
            instance = new TaskCurrentMusicUploader();
        return instance;
    }

    public void update(Context context, LocalMusic music, boolean isPlaying, long duration, long currentposition) {
        update(context, music.getId(), music.getTitle(), music.getArtist(), isPlaying, duration, currentposition);
    }

    public void update(Context context, long local_music_id, String title, String artist, boolean isPlaying, long duration, long currentposition) {
        // Cancelling with interruption cuts short the earlier task's sleep; that task then returns
        // null and uploads nothing.
        if (uploader != null)
            uploader.cancel(true);

        String start_utc = "";
        String end_utc = "";
        // While playing, the song started position ms ago and ends after the remaining length. For
        // example, duration 200000 and position 30000 give start = now minus 30 s and end = now
        // plus 170 s. When paused, the window is the full duration ending now.
        if (isPlaying) {
            start_utc = Lib.getUTCTimeServerFormat(new Date(new Date().getTime() - currentposition));
            end_utc = Lib.getUTCTimeServerFormat(new Date(new Date().getTime() + duration - currentposition));
        } else {
            start_utc = Lib.getUTCTimeServerFormat(new Date(new Date().getTime() - duration));
            end_utc = Lib.getUTCTimeServerFormat(new Date());
        }

        uploader = new TaskUploader(context);
        // Every value travels as a String and is parsed back in doInBackground, so the order here
        // must match args[0] to args[7].
        uploader.execute("" + local_music_id, title, artist, "" + isPlaying, start_utc, end_utc, "" + duration, "" + currentposition);
    }

    class TaskUploader extends AsyncTask<String, Integer, Long> {
        Context mContext;
        long mSongId;
        String mTitle;
        String mArtist;
        boolean mIsPlaying;
        String mStartTime;
        String mEndTime;
        long mDuration;
        long mPosition;

        public TaskUploader(Context context) {
            this.mContext = context;
        }

        @Override
        protected Long doInBackground(String... args) {
            try {
                // Delay so that quick successive updates cancel this one.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            // Checked after the wait, so a newer update can drop this one before any database
            // work.
            if (isCancelled())
                return null;

            mSongId = Long.parseLong(args[0]);
            mTitle = args[1];
            mArtist = args[2];
            mIsPlaying = Boolean.parseBoolean(args[3]);
            mStartTime = args[4];
            mEndTime = args[5];
            mDuration = Long.parseLong(args[6]);
            mPosition = Long.parseLong(args[7]);
            Lib.log("mTitle:" + mTitle);
            // Returns -1 when the song has no stored mapping or its file size changed; in the
            // second case checkSongRegistered also deletes the old row.
            return ServerMusicConnector.getInstance(mContext).checkSongRegistered(mSongId, LocalMusicInfoController.getFileSize(mSongId));
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Long music_id) {
            super.onPostExecute(music_id);
            // A null id only comes from the cancelled path in doInBackground.
            if (music_id == null) {
                // cancelled
                return;
            }

            // The match check uses the shared TaskMatchMusic with no listener. While the play
            // screen is visible the upload goes ahead instead, and music_id may then be -1.
            if (music_id == -1 && !FragmentPlay.isVisible) {
                // might not have matched result.
                TaskMatchMusic.getInstance().check(mContext, mSongId, mTitle, mArtist, null);
            } else {
                Lib.log("mTitle:" + mTitle);
                Bundle params = new Bundle();
                params.putBoolean("isplaying", mIsPlaying);
                params.putLong("id", mSongId);
                params.putString("title", mTitle);
                params.putString("artist", mArtist);
                params.putString("starttime", mStartTime);
                params.putString("endtime", mEndTime);
                params.putLong("duration", mDuration);
                params.putLong("position", mPosition);
                params.putLong("music_id", music_id);
                params.putString("city", AddressController.getCurrentCity(mContext));
                params.putString("state", AddressController.getCurrentState(mContext));
                params.putString("country_code", AddressController.getCurrentCountryCode(mContext));
                params.putDouble("lat", AddressController.getCurrentLat(mContext));
                params.putDouble("lng", AddressController.getCurrentLng(mContext));
                HttpJob job = new HttpJob(mContext.getString(R.string.url_music_update_current), HttpJob.HttpMethod.GET, null, params, 0, false);
                SerializedHttpPool.getInstance().addJob(job);
            }
        }
    }

}
