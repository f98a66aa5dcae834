/*
 * Gson target for one page of trending content: new songs come from the newSongs key, the
 * next-page flag from nextpage, and popularMusics, stories, result and players from keys matching
 * their field names.
 */
package com.nortaria.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrendingList {

    /**
     * Keys absent from the response leave these fields at their defaults, so each list getter may
     * return null and isNextPage false.
     */
    @SerializedName("newSongs")             List<NewMusic> newMusics;
    List<PopularMusic> popularMusics;
    List<VideoStory> stories;
    int result;
    @SerializedName("nextpage")             boolean nextPage;

    List<TrendingPlayer> players;


    public boolean isNextPage() {
        return nextPage;
    }

    public void setNextPage(final boolean nextPage) {
        this.nextPage = nextPage;
    }

    public List<TrendingPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(final List<TrendingPlayer> players) {
        this.players = players;
    }

    public int getResult() {
        return result;
    }

    public void setResult(final int result) {
        this.result = result;
    }

    public List<VideoStory> getStories() {
        return stories;
    }

    public void setStories(final List<VideoStory> stories) {
        this.stories = stories;
    }


    public List<PopularMusic> getPopularMusics() {
        return popularMusics;
    }

    public List<NewMusic> getNewSongs() { return newMusics; }
}
