/*
 * Mutable holder for one friend's playback state, filled through its setters.
 * getNotificationMessage turns the title, artist and member name into the line shown to the user.
 * The start and end strings are kept as text and are not parsed here.
 */
package com.nortaria.android.models;

import android.content.Context;
import android.text.TextUtils;

import com.nortaria.android.R;

/**
 * The song a friend is playing now, as their current_song push tells it. Start and end are in the
 * server date format (UTC), the duration in milliseconds.
 */
public class CurrentSong {
    long memIdx;
    String memName;
    long songId;
    String title;
    String artist;
    String start;
    String end;
    long duration;
    boolean isPlaying;

    public long getMemIdx() {
        return memIdx;
    }

    public void setMemIdx(long memIdx) {
        this.memIdx = memIdx;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * "Jane is listening to Artist - Title", or without the name when omitName is set (where the
     * friend is already shown). Empty when the song has neither title nor artist.
     */
    public String getNotificationMessage(Context context, boolean omitName) {
        // TextUtils.isEmpty treats null and "" alike, so only a song missing both fields gives no
        // message.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
            return "";
        }
        // Nulls become "" so the formatted text never shows the word null: with artist null and
        // title "Yesterday", the artist argument is "" while the title is passed unchanged.
        String songArtist = artist != null ? artist : "";
        String songTitle = title != null ? title : "";
        if (omitName) {
            return context.getString(R.string.format_current_song, songArtist, songTitle);
        }
        // memName is passed as it is, and the string resource decides how the three arguments are
        // placed.
        return context.getString(R.string.format_friend_current_song, memName, songArtist, songTitle);
    }
}
