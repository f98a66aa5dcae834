/*
 * Shared compile-time values used across the app: artwork sizes in dp, storage names and paths,
 * default artwork drawables, ids of built-in playlists, timing intervals, small enums, the server
 * timestamp pattern and the action strings for app-wide broadcasts. Nothing here holds state;
 * every member is a static final or a nested enum, so changing a value changes it everywhere it is
 * read.
 */
package com.nortaria.android;

import com.nortaria.android.R;

public class Constants {
    /**
     * The small, medium, large and extra-large artwork sizes are square: 64, 160, 400 and 800 dp
     * on each side.
     */
    public static final int ARTWORK_SMALL_WIDTH_DP      = 64;
    public static final int ARTWORK_SMALL_HEIGHT_DP     = 64;

    public static final int ARTWORK_MEDIUM_WIDTH_DP     = 160;
    public static final int ARTWORK_MEDIUM_HEIGHT_DP    = 160;

    public static final int ARTWORK_LARGE_WIDTH_DP      = 400;
    public static final int ARTWORK_LARGE_HEIGHT_DP     = 400;

    public static final int ARTWORK_XLARGE_WIDTH_DP     = 800;
    public static final int ARTWORK_XLARGE_HEIGHT_DP    = 800;

    /**
     * Unlike the sizes above, the blurred artwork is not square: 160 by 240 dp gives a 2:3
     * portrait ratio.
     */
    public static final int ARTWORK_LARGE_BLUR_WIDTH_DP     = 160;
    public static final int ARTWORK_LARGE_BLUR_HEIGHT_DP    = 240;

	public static final String PREF_NAME 			= "musicbuddy";
    public static final String DB_FILE_NAME         = "nortaria.sqlite";

    /**
     * The app directory starts with a slash, and the subfolders end with one, so a file name can
     * be appended directly: cache_dir is "/Shary/cache/" and albumCoverDir is
     * "/Shary/albumCover/".
     */
    public static final String app_dir                    = "/Shary";
    public static final String cache_dir				= app_dir + "/cache/";
    public static final String albumCoverDir			= app_dir + "/albumCover/";
    public static final String FONT_THIN                = "Roboto-Thin.ttf";
    public static final String FONT_LIGHT               = "Roboto-Light.ttf";

    /**
     * These hold drawable resource ids, not images; DEFAULT_ARTWORK_LARGE resolves to the medium
     * drawable, and DEFAULT_ARTWORK_BLUR resolves to the large one.
     */
    public static final int DEFAULT_ARTWORK_SMALL   = R.drawable.default_artwork_small;
    public static final int DEFAULT_ARTWORK_MEDIUM  = R.drawable.default_artwork_medium;
    public static final int DEFAULT_ARTWORK_LARGE   = R.drawable.default_artwork_medium;
    public static final int DEFAULT_ARTWORK_BLUR    = R.drawable.default_artwork_large;

    // account
    public static final String ACCOUNT_EMAIL = "E";
    public static final String ACCOUNT_FACEBOOK = "F";


    /**
     * The built-in playlists use negative ids: -1 for recently added, -4 for favorites and -5 for
     * recently played.
     */
    public static final long 	PLAYLIST_ID_RECENTLY_ADDED  = -1;
    /**
     * This default is in seconds, unlike the millisecond intervals around it: 3600*24*28 =
     * 2,419,200 seconds, which is 28 days.
     */
    public static final long     RECENTLY_ADDED_DEFAULT 		= 3600*24*28;
    public static final long 	PLAYLIST_ID_FAVORITE 		= -4;
    /**
     * 5*60*1000 = 300,000 ms, which is five minutes.
     */
    public static final long	MUSIC_SHARE_ACTION_EXPIRE   = 5*60*1000;

    public static final long 	PLAYLIST_ID_RECENTLY_PLAYED = -5;

    /**
     * 30*60*1000 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long    SYNC_NOTIFICATION_INTERVAL  = 30 * 60 * 1000;
    public static final long    INTERVAL_FRIEND_PLAY_DISPLAY = 6 * 60 * 60 * 1000; // 6hours
    public static final long    INTERVAL_NEWSFEED_REFRESH   = 30 * 60 * 1000; // 30 minutes
    /**
     * This value counts minutes, not milliseconds: 24*1*60 = 1,440 minutes, which is one day.
     */
    public static final long    SYNC_EXPIRE_MINUTE          = 24 * 1 *  60;
    /**
     * 10*60*1000 = 600,000 ms, which is ten minutes.
     */
    public static final long    SYNC_MESSAGE_INTERVAL       = 10 * 60 * 1000;
    /**
     * 24*60*60*1000 = 86,400,000 ms, which is one day; the product still fits in an int before it
     * is widened to long.
     */
    public static final long	SYNC_FRIEND_INTERVAL        = 24 * 60 * 60 * 1000;

    public static final int NOTIFICATION_STORE_COUNT = 1000;

    public static enum PlayStatus {
    	PLAY, PAUSE, NOSONG
    }


    public static enum BackgroundCommand {
    	CHECK_NEW, SYNC_GET_NOTIFICATION, SYNC_FRIEND, SYNC_FRIENDS, SEND_MSG, STREAM_CONNECT_TO_SEND, STREAM_CONNECT_TO_RECEIVE, STREAM_PLAY, HTTP_JOB, WEBSHARE
    }

    public static enum ChatNoticeType {
        SONG_MINE, SONG_OTHER, SONG_REQUEST, SONG_REQUEST_ACCEPT, SONG_REQUEST_DENY, MESSAGE, SONG_SHARE, SONG_SHARE_ACCEPT, SONG_SHARE_DENY
    }

    /**
     * In SimpleDateFormat syntax the quoted T and Z are literal characters, so the zone is not
     * read from or written into the text; the formatter's own time zone decides how times are
     * interpreted.
     */
    public static final String  SERVER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final int GRID_LAYOUT_ROW_COUNT = 3;


    // broadcast message action
    public static final String BROAD_MESSAGE_SESSION_STATUS_CHANGED 		= "com.nortaria.android.session.status.changed";
    /**
     * Receivers match these actions by their exact string, so the value matters rather than the
     * constant's name; for example, the comment-count action ends in "comment.cnt.added".
     */
    public static final String BROAD_MESSAGE_DEVICE_REGISTERED 		= "com.nortaria.android.device.registered";
    public static final String BROAD_MESSAGE_METADATA_CONVERTED 			= "com.nortaria.android.metatag.converted";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_META_CHANGED 	= "com.nortaria.android.music.meta_changed";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYSTATE_CHANGED= "com.nortaria.android.music.playstate_changed";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_ADDED = "com.nortaria.android.music.playlist.add";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_REMOVED = "com.nortaria.android.music.playlist.removed";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_RENAMED = "com.nortaria.android.music.playlist.renamed";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_SONG_ADDED = "com.nortaria.android.music.playlist.song.add";
    public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_SONG_REMOVED = "com.nortaria.android.music.playlist.song.removed";
    public static final String BROAD_MESSAGE_MUSIC_LIKE_CNT_UPDATED = "com.nortaria.android.music.like.cnt.updated";
    public static final String BROAD_MESSAGE_MUSIC_COMMENT_CNT_UPDATED = "com.nortaria.android.music.comment.cnt.added";
    public static final String BROAD_MESSAGE_MUSIC_CURRENT              = "com.nortaria.android.music.current";
    public static final String BROAD_MESSAGE_MUSIC_ARTIST_UPDATE        = "com.nortaria.android.music.artist.updated";

    public static final String BROAD_MESSAGE_ALBUM_COVER_CHANGED =  "com.nortaria.android.album.cover.changed";
    public static final String BROAD_MESSAGE_NOTIFICATION_NEW =  "com.nortaria.android.notification.new";
    public static final String BROAD_MESSAGE_CHATROOM_BADGE_UPDATED = "com.nortaria.android.chatroom.badge.updated";
    public static final String BROAD_MESSAGE_MSG_UPDATED = "com.nortaria.android.message.updated";
    public static final String BROAD_MESSAGE_MSG_SENT       = "com.nortaria.android.message.sent";
    public static final String BROAD_MESSAGE_MSG_READ       = "com.nortaria.android.message.read";

    public static final String BROAD_MESSAGE_MEMBER_UPDATED = "com.nortaria.android.member.updated";
    public static final String BROAD_MESSAGE_FRIEND_UPDATED = "com.nortaria.android.friend.updated";
    public static final String BROAD_MESSAGE_FOLDER_UPDATED = "com.nortaria.android.folder.updated";
    public static final String BROAD_MESSAGE_MUSIC_GENRE_DELETED= "com.nortaria.android.music.genre.deleted";
    public static final String BROAD_MESSAGE_MUSIC_ALBUM_DELETED= "com.nortaria.android.music.album.deleted";
    public static final String BROAD_MESSAGE_RINGTONE_CREATED = "com.nortaria.android.ringtone.created";
    public static final String BROAD_MESSAGE_NEWSFEED_ADDED = "com.nortaria.android.newsfeed.added";
}
