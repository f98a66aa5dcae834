package com.nortaria.android.models;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.Constants;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification message parser.
 */
public class PushCurrentSongHandler {

    Context context;
    Long mem_idx;
    String mem_name;
    String title;
    String artist;
    long song_id;
    long duration;
    String start;
    String end;
    boolean isPlaying;

    /**
     * @param justParse If false, broadcast music state to UI.
     */
    public PushCurrentSongHandler(Context context, Bundle extras, boolean justParse) {
        this.context = context;
        // Any missing key or wrong type throws JSONException, so parse returns false and nothing
        // is written or broadcast. With justParse true, only the fields are filled and the getters
        // become usable.
        boolean parse = parse(extras);
        if (parse && !justParse) {
            // The friend table update and its own broadcast happen before the current-song
            // broadcast below.
            updateFriendDbAndBroadcast();
            // update UI
            BroadcastController.sendBroadCast("com.nortaria.android.music.current", extras);
        }
    }

    /**
     * Parse notification message struct.
     *
     * @param extras push message extras
     * @return true - parse successfully, false - invalid message format.
     */
    private boolean parse(Bundle extras) {
        boolean rst = false;
        try {
            // Every key read below is required. One bad key aborts the rest, and fields read
            // before it keep the values already set.
            JSONObject jo = new JSONObject(extras.getString("data", ""));
            mem_idx = jo.getLong("mem_idx");
            mem_name = jo.getString("mem_name");
            JSONObject song = jo.getJSONObject("music");
            song_id = song.getLong("current_song_id");
            title = song.getString("current_song_title");
            artist = song.getString("current_song_artist");
            start = song.getString("current_song_starttime");
            end = song.getString("current_song_endtime");
            duration = song.getLong("current_song_duration");
            isPlaying = song.getBoolean("current_song_isplaying");
            rst = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Update database and then send to UI
     * Check friend record including current song info first, and then broadcast to UI.
     * If no friend record, a friend sync command is sent to the background worker.
     */
    private void updateFriendDbAndBroadcast() {
        Database db = Database.getInstance(context);
        db.open();
        try {
            // A known friend gets the song stored at once. An unknown friend is only queued for
            // sync, and the song in this push is not stored.
            if (db.checkFriendExists(mem_idx)) {
                db.updateFriendCurrentSong(mem_idx, song_id, title, artist, start, end, duration);
                BroadcastController.sendBroadCast("com.nortaria.android.friend.updated");
            } else {
                // Get this friend information from server in worker.
                Bundle b = new Bundle();
                b.putLong("mem_idx", mem_idx);
                // Only mem_idx is handed to the worker; the song fields from this push are not
                // passed along.
                CommonUtils.sendBackgroundCommand(context, Constants.BackgroundCommand.SYNC_FRIEND, b);
            }
        } finally {
            // Closed in finally so the database is released even if the update or the broadcast
            // throws.
            db.close();
        }
    }

    /**
     * Null if parse failed before mem_idx was read.
     */
    public Long getMemIdx() {
        return mem_idx;
    }

    public String getMemName() {
        return mem_name;
    }

    public String getSongTitle() {
        return title;
    }

    public String getSongArtist() {
        return artist;
    }

    /**
     * Boxed from a primitive, so this is never null. It is 0 if parse failed before the song id
     * was read.
     */
    public Long getSongId() {
        return song_id;
    }

}
