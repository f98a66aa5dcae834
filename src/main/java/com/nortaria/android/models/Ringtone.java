/*
 * Sound-file entry for a list, tagged as notification, ringtone or alarm, carrying id, artist,
 * title and path, plus a playing flag that callers flip through setPlaying.
 */
package com.nortaria.android.models;

import android.net.Uri;
import android.support.annotation.IntDef;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Ringtone extends BaseRecyclerViewItemModel {
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_RINGTONE     = 2;
    public static final int TYPE_ALARM        = 3;
    public static final int TYPE_UNKNOWN      = 3;


    /**
     * Source retention means the allowed values are checked only by lint at build time; any int
     * still passes at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_NOTIFICATION, TYPE_RINGTONE, TYPE_ALARM})
    public @interface RingtoneType {}

    private @RingtoneType int type;

    private String title;
    private String filePath;
    private long id;
    private String artist;
    private boolean isFileNameSupport;

    /**
     * Starts false for every new entry; only setPlaying changes it.
     */
    private boolean isPlaying = false;

    public Ringtone(@RingtoneType int type, final long id, final String artist, final String title, final String filePath, boolean isFileNameSupport) {
        this.type = type;
        this.filePath = filePath;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.isFileNameSupport = isFileNameSupport;
    }

    public String getFilPath() {
        return filePath;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isFileNameSupport() {
        return isFileNameSupport;
    }

    public String getArtist() {
        return artist;
    }
    /**
     * Builds a file Uri from the stored path on each call; a null path makes the File constructor
     * throw NullPointerException.
     */
    public Uri getUri() {
        return Uri.fromFile(new File(filePath));
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(final boolean playing) {
        isPlaying = playing;
    }
}
