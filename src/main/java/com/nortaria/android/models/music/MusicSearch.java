/*
 * Immutable row of the library search results. It is built in code through the constructor, not by
 * Gson, since no field carries a JSON key. The search type decides how the other fields are read:
 * for a folder, artist holds the path, and a LABEL row opens a section.
 */
package com.nortaria.android.models.music;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A row of the library search: an artist, album, folder or song that matches, or the LABEL row
 * that opens a section. For a folder the artist field holds the folder's path.
 */
public class MusicSearch extends BaseRecyclerViewItemModel {

    /**
     * LABEL marks a section header row rather than a match.
     */
    public enum SearchType {SONG, ALBUM, ARTIST, FOLDER, LABEL}

    private final SearchType searchType;
    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    /**
     * Number of songs for the row. albumCnt below is the number of albums. Which one applies
     * depends on the search type.
     */
    private final int songCnt;
    private final int albumCnt;

    /**
     * All fields are final and set only here, so a row never changes after it is built.
     */
    public MusicSearch(SearchType searchType, long id, String title, String artist, String album, int songCnt, int albumCnt) {
        this.searchType = searchType;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.songCnt = songCnt;
        this.albumCnt = albumCnt;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getSongCnt() {
        return songCnt;
    }

    public int getAlbumCnt() {
        return albumCnt;
    }
}
