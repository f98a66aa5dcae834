/*
 * Holds one on-device track: media fields such as path, title, artist, album, ids, duration, year
 * and track number, plus lyrics, favorite state, genres, a link to a registered remote song, and
 * like and comment counts. An InfoLevel, set at construction or later, gates the lyrics, favorite
 * and registration getters, which throw a RuntimeException unless the level is FULL; their setters
 * never check it. The title, artist and album setters store the literal <unknown> as an empty
 * string, and the WithUnknown getters turn null or empty back into <unknown>. A match to a remote
 * song is persisted through the shared Database, either on the caller's thread or on a new one.
 */
package com.nortaria.android.models;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.FavoritesStore;

import java.io.File;
import java.util.ArrayList;

public class LocalMusic{
	private String filePath; //this can be null, so use this property with care!
    private String title;
    private String album;
    private String artist;
    private long id;
    private long albumId;
    private long artistId;
    private long duration;
    private int year;
    private int track;
    private String lyrics;
    private boolean isFavorite;
    private ArrayList<Genre> genres;

    /**
     * Defaults to 0, which isRegistered reads as not registered.
     */
    private long registeredSongId; //to join Database information

    private long remoteSongId = -1;
    private int likeCnt = 0;
    private int commentCnt = 0;
    private boolean isLiked = false;

    /**
     * Package-private, so other classes in this package can read or change it without the setter.
     */
    LocalMusicInfoController.InfoLevel infoLevel;


    public LocalMusic(LocalMusicInfoController.InfoLevel infoLevel) {
        // Starts with an empty genre list rather than null; setGenres can later replace it with
        // any list, including null.
        this.genres = new ArrayList<Genre>();
        this.infoLevel = infoLevel;
    }

    public void setInfoLevel(LocalMusicInfoController.InfoLevel infoLevel) {
        this.infoLevel = infoLevel;
    }

    public LocalMusicInfoController.InfoLevel getInfoLevel() {
        return infoLevel;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String localPath) {
        this.filePath = localPath;
    }

    public String getFileName() {
        String filename = "";
        // Returns an empty string both when no path is set and when the path does not exist on
        // disk, so callers cannot tell those cases apart; otherwise only the last segment is
        // returned, e.g. /music/a.mp3 gives a.mp3.
        if (getFilePath() != null) {
            File file = new File(this.getFilePath());
            if (file != null && file.exists()) {
                File f = new File(this.getFilePath());
                filename = f.getName();
            } else {
                filename = "";
            }
        }
        return filename;
    }

    public String getFileExtenstion() {
        String path = getFilePath();
        if (path != null) {
            // Takes the text after the last dot and lowercases it, e.g. /music/Song.MP3 gives mp3;
            // with no dot, lastIndexOf returns -1, the start index becomes 0 and the whole path
            // comes back lowercased.
            return path.substring(path.lastIndexOf(".")+1, path.length()).toLowerCase();
        } else {
            return "";
        }

    }

    public long getFileSize() {
        long size = 0;
        if (getFilePath() != null) {
            File file = new File(this.getFilePath());
            if (file != null) {
                File f = new File(this.getFilePath());
                // File.length() reports 0 for a path that does not exist, so a missing file and a
                // null path both give a size of 0.
                size = f.length();
            } else {
                size = 0;
            }
        }
        return size;
    }

	
	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getArtist() {
		return artist;
	}

	public String getArtistWithUnknown() {
		// Null and empty both map to the display placeholder <unknown>.
		if (artist == null || artist.equals("")) {
			return "<unknown>";
		}
		return artist;
	}
	public void setArtist(String artist) {
        // Stores the placeholder <unknown> as an empty string, so a value read from
        // getArtistWithUnknown and set again does not keep the placeholder as a real artist name.
        if (!"<unknown>".equals(artist)) {
            this.artist = artist;
        } else {
            this.artist = "";
        }
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTitleWithUnknown() {
		if (title == null || title.equals("")) {
			return "<unknown>";
		}
		return title;
	}
	
	public void setTitle(String title) {
        // Same placeholder rule as setArtist.
        if (!"<unknown>".equals(title)) {
            this.title = title;
        } else {
            this.title = "";
        }
	}
	
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
        // Same placeholder rule as setArtist.
        if (!"<unknown>".equals(album)) {
            this.album = album;
        } else {
            this.album = "";
        }
	}
	
	public int getTrack() {
		return track;
	}
	
	public void setTrack(int track) {
		this.track = track;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

    public String getLyrics() throws IllegalAccessError{
        if (infoLevel != LocalMusicInfoController.InfoLevel.FULL) {
            throw new RuntimeException("Need Full Loading");
        }
        // A missing value is replaced by an empty string and stored, so later calls and hasLyrics
        // see empty rather than null.
        if (lyrics == null) {
            lyrics = "";
        }
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public boolean hasLyrics() {
        if (infoLevel != LocalMusicInfoController.InfoLevel.FULL) {
            throw new RuntimeException("Need Full Loading");
        }

        // True only for lyrics that are neither null nor empty.
        return !(lyrics == null || lyrics.equals(""));
    }

    public long getRegisteredSongId() {
        if (infoLevel != LocalMusicInfoController.InfoLevel.FULL) {
            throw new RuntimeException("Need Full Loading");
        }
        return registeredSongId;
    }

    public void setRegisteredSongId(long registeredSongId) {
        this.registeredSongId = registeredSongId;
    }

    public boolean isRegistered() {
        if (infoLevel != LocalMusicInfoController.InfoLevel.FULL) {
            throw new RuntimeException("Need Full Loading");
        }
        // Any positive id counts as registered; the default 0 and any negative value do not.
        return registeredSongId > 0;
    }

    public boolean isFavorite() {
        if (infoLevel != LocalMusicInfoController.InfoLevel.FULL) {
            throw new RuntimeException("Need Full Loading");
        }
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void toggleFavorite(Context context) {
            // Uses the store's toggle result as the new state rather than flipping the field
            // locally, and passes the current id, title, album, artist and duration; unlike the
            // getter, it does not check infoLevel.
            isFavorite = FavoritesStore.getInstance(context).toggleSong(id, title, album, artist, duration);
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<Genre> genres) {
        this.genres = genres;
    }

    public int getCommentCnt() {
        return commentCnt;
    }

    public void setCommentCnt(int commentCnt) {
        this.commentCnt = commentCnt;
    }

    /**
     * If the user liked this song
     */

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public void setLikeCnt(int likeCnt) {
        this.likeCnt = likeCnt;
    }

    public void saveMatchedRemoteSongIdAsynous(final long registeredSongId) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts its own thread and returns at once; nothing reports completion
                // or failure back to the caller.
                saveMatchedRemoteSongId(registeredSongId);
            };
        })).start();
    }

    public void saveMatchedRemoteSongId(long registeredSongId) {
        // The field is set before the database write, so it already holds the new id even if the
        // write then fails.
        setRegisteredSongId(registeredSongId);
        // Uses the application-wide context rather than one supplied by the caller, and records
        // the local id, the remote id and the file size at the time of the call.
        Database db = Database.getInstance(SharyApplication.getContext());
        db.saveMatchedSongInfo(this.getId(), registeredSongId, this.getFileSize());
    }
    
    /**
     * Looks up the remote song id stored for a local id in the music table and returns -1 when no
     * row matches; only the first matching row is used.
     */
    public static long getRemoteSongId(Context context, long songId) {
    	long remote_id = -1;
    	
    	Database db = Database.getInstance(context);
    	db.open();
    	Cursor c = null;
    	try {
    		c = db.getDatabase().rawQuery("SELECT song_id, filesize FROM music WHERE local_id=?", new String[]{String.valueOf(songId)});
    		if (c.moveToFirst()) {
    			remote_id = c.getLong(0);
    		}
    	} finally {
    		if (c != null) c.close();
    		db.close();
    	}
    	return remote_id;
    }

    public Song getSong() {
        // Title and artist go through the placeholder getters, so an empty value arrives as
        // <unknown>, while the album is passed raw and may be null or empty.
        Song song = new Song(id, this.getTitleWithUnknown(), this.getArtistWithUnknown(), getAlbum(), duration);
        return song;
    }
}
