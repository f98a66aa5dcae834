/*
 * Describes a friend shown on a home list together with the song that friend is currently playing:
 * the friend's id, name and photo, plus the song's id, title, artist, duration, an end value kept
 * as a string, and an ended flag. The fields are plain getter and setter pairs. getFriend and
 * getSong assemble new Friend and Song objects from the stored values on each call, so changes
 * made to those objects do not flow back here.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class HomeFriend extends BaseRecyclerViewItemModel {
    long friendId;
    String friendName;
    String photo;
    String currentSongTitle;
    String currentSongArtist;
    long currentSongDuration;
    long currentSongId;
    String currentSongEnd;
    /**
     * Starts false and changes only through setIsEnded.
     */
    boolean isEnded = false;

    public String getCurrentSongArtist() {
        return currentSongArtist;
    }

    public void setCurrentSongArtist(String currentSongArtist) {
        this.currentSongArtist = currentSongArtist;
    }

    public long getCurrentSongDuration() {
        return currentSongDuration;
    }

    public void setCurrentSongDuration(long currentSongDuration) {
        this.currentSongDuration = currentSongDuration;
    }

    public String getCurrentSongEnd() {
        return currentSongEnd;
    }

    public void setCurrentSongEnd(String currentSongEnd) {
        this.currentSongEnd = currentSongEnd;
    }

    public long getCurrentSongId() {
        return currentSongId;
    }

    public void setCurrentSongId(long currentSongId) {
        this.currentSongId = currentSongId;
    }

    public String getCurrentSongTitle() {
        return currentSongTitle;
    }

    public void setCurrentSongTitle(String currentSongTitle) {
        this.currentSongTitle = currentSongTitle;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isEnded() {
        return isEnded;
    }

    public void setIsEnded(boolean isEnded) {
        this.isEnded = isEnded;
    }

    /**
     * Builds a fresh Friend from the id, name and photo on every call.
     */
    public Friend getFriend() {
        return new Friend(friendId, friendName, photo);
    }

    public Song getSong() {
        // The album is passed as an empty string because no album is stored here; id, title,
        // artist and duration come straight from the fields, with their defaults if never set.
        Song song = new Song(currentSongId, currentSongTitle, currentSongArtist, "", currentSongDuration);
        return song;
    }
}
