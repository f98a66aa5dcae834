/*
 * Holds app-wide constants: broadcast action strings, timing intervals in milliseconds, preference
 * keys, storage names and artwork sizes. It also defines enums for background commands, list
 * styles, image sizes, play state and chat notice kinds. Every interval is an int expression
 * widened to long; the largest, 24 * 60 * 60 * 1000 = 86,400,000, fits within the int limit of
 * 2,147,483,647. ChatStreamHandler uses BackgroundCommand.STREAM_CONNECT_TO_SEND and
 * STREAM_CONNECT_TO_RECEIVE and takes a ChatNoticeType.
 */
package com.nortaria.android.common;

import com.nortaria.android.R;

public class Const {

	/**
	 * 3 * 1000 = 3,000 ms, three seconds.
	 */
	public static final long SPLASH_DISPLAY_TIME = 3 * 1000;
	
	/**
	 * The broadcast action strings must stay distinct, since intent receivers match on the exact
	 * action text.
	 */
	public static final String BROAD_MESSAGE_SHARY_MUSIC_META_CHANGED = "com.nortaria.android.music.meta_changed";
	public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYSTATE_CHANGED = "com.nortaria.android.music.playstate_changed";
	public static final String BROAD_MESSAGE_SHARY_MUSIC_PLAYLIST_UPDATED = "com.nortaria.android.music.playlist.updated";
	
	public static final String BROAD_MESSAGE_MUSIC_CURRENT = "com.nortaria.android.music.current";
	public static final String BROAD_MESSAGE_MUSIC_MATCHED = "com.nortaria.android.music.matched";
	public static final String BROAD_MESSAGE_MUSIC_UNMATCHED = "com.nortaria.android.music.unmatched";
	
	public static final String BROAD_MESSAGE_STREAM_CONNECTING = "com.nortaria.android.streaming.connecting";
	public static final String BROAD_MESSAGE_STREAM_DISCONNECTED = "com.nortaria.android.streaming.disconnected";
	public static final String BROAD_MESSAGE_STREAM_STATUS_PLAY = "com.nortaria.android.streaming.status.playing";
	public static final String BROAD_MESSAGE_STREAM_STATUS_STOP = "com.nortaria.android.streaming.status.stop";
	public static final String BROAD_MESSAGE_STREAM_CMD_STOP = "com.nortaria.android.streaming.cmd.stop";
	
	public static final String BROAD_MESSAGE_MEMBER_UPDATED = "com.nortaria.android.member.updated";
	
	public static final String BROAD_MESSAGE_FRIEND_UPDATED = "com.nortaria.android.friend.updated";
	
	public static final String BROAD_MESSAGE_MSG_UPDATED = "com.nortaria.android.message.updated";
	public static final String BROAD_MESSAGE_MSG_NEW = "com.nortaria.android.message.new";
	public static final String BROAD_MESSAGE_MSG_DELE = "com.nortaria.android.message.delete";
	public static final String BROAD_MESSAGE_MSG_SENT = "com.nortaria.android.message.sent";
	public static final String BROAD_MESSAGE_MSG_READ = "com.nortaria.android.message.read";
	public static final String BROAD_MESSAGE_MSG_PUSH = "com.nortaria.android.message.push";
	
	public static final String BROAD_MESSAGE_CHATROOM_BADGE_UPDATED = "com.nortaria.android.chatroom.badge.updated";
	public static final String BROAD_MESSAGE_BADGE_MESSAGE_CHANGED = "com.nortaria.android.badge.message.updated";
	public static final String BROAD_MESSAGE_BADGE_FRIEND_SONG_CHANGED = "com.nortaria.android.badge.friendsong.updated";
	public static final String BROAD_MESSAGE_BADGE_NOTIFICATION_CHANGED = "com.nortaria.android.badge.notification.updated";
	
	public static final String BROAD_MESSAGE_NOTIFICATION_NEW = "com.nortaria.android.notification.new";
	
	public static final String BROAD_MESSAGE_DRAWER_RIGHT_HIDE = "com.nortaria.android.drawerlayout.right.hide";
	public static final String BROAD_MESSAGE_DRAWER_RIGHT_SHOW_FOR_NOWPLAYING = "com.nortaria.android.drawerlayout.right.show.nowplaying";
	
	public static final String BROAD_MESSAGE_ACCOUNT_DISABLED = "com.nortaria.android.should.logout";
	
	public static final String BROAD_MESSAGE_MUSIC_ALBUM_DELETED = "com.nortaria.android.music.album.deleted";
	public static final String BROAD_MESSAGE_MUSIC_GENRE_DELETED = "com.nortaria.android.music.genre.deleted";  	
    public static final String BROAD_MESSAGE_MUSIC_ARTIST_UPDATE = "com.nortaria.android.music.artist.updated";
    
    public static final String BROAD_MESSAGE_MUSIC_LIKE_CNT_UPDATED = "com.nortaria.android.music.like.cnt.updated";
    public static final String BROAD_MESSAGE_MUSIC_COMMENT_CNT_UPDATED = "com.nortaria.android.music.comment.cnt.added";
    
    public static final String BROAD_MESSAGE_NEWSFEED_ADDED = "com.nortaria.android.newsfeed.added";
    public static final String BROAD_MESSAGE_NEWSFEED_COMMENT_CNT_UPDATED = "com.nortaria.android.newsfeed.comment.count.updated";
    
	public static final int TAB_FONT_SIZE_DP = 14;
	
	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	public static final long INTERVAL_ADDRESS_UPDATE = 1 * 60 * 60 * 1000; // 1 hour

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, shared by the trending and newsfeed refresh intervals.
	 */
	public static final long INTERVAL_TRENDING_REFRESH = 30 * 60 * 1000; // 30 mins
	public static final long INTERVAL_NEWSFEED_REFRESH = 30 * 60 * 1000; // 30 mins	
    /**
     * 12 * 1000 = 12,000 ms.
     */
    public static final long TIME_TO_DISPLAY_CURRENTSONG = 12 * 1000;
    
	/**
	 * cache_dir lies under app_dir, since both start with /Shary.
	 */
	public static final String cache_dir = "/Shary/cache/";	
	public static final String app_dir = "/Shary";
	public static final String PREF_NAME = "musicbuddy";	
    
	public static final String DB_FILE_NAME = "nortaria.sqlite";
	
    public static final String PREF_NAME_FRIEND_SONG_BADGE = "badge_friend_song";
	public static final String PREF_NAME_MESSAGE_BADGE = "badge_message";
	public static final String PREF_NAME_NOTIFICATION_BADGE = "badge_notification";
	
	public static final String PREF_NAME_LAST_MESSAGE_ID = "last_message_id";
	public static final String PREF_NAME_LAST_NOTIFICATION_ID = "last_notification_id";
	public static final String PREF_NAME_LAST_SYNC_NOTIFICATION_TIME = "last_notification_sync_time";
	public static final String PREF_NAME_LAST_SYNC_MESSAGE_TIME = "last_message_sync_time";
	public static final String PREF_NAME_LAST_SYNC_FRIEND_TIME = "last_sync_friend_time";
	
	/**
	 * Written for SimpleDateFormat; the Z is a quoted literal, so the pattern writes no zone
	 * offset, and the text reads as UTC only if the formatter's time zone is set to UTC.
	 */
	public static final String SERVER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	public static final int GRID_LAYOUT_ROW_COUNT = 3;
		
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
    public static final String FONT_THIN = "Roboto-Thin.ttf";
    public static final String FONT_LIGHT = "Roboto-Light.ttf";
    
    /**
     * Commands passed to Lib.sendBackgroundCommand; ChatStreamHandler sends STREAM_CONNECT_TO_SEND
     * with a song_id bundle and STREAM_CONNECT_TO_RECEIVE with a sender_id bundle.
     */
    public enum BackgroundCommand {
    	CHECK_NEW,
    	SYNC_GET_MSG,
    	SYNC_GET_NOTIFICATION,
    	SYNC_FRIEND,
    	SYNC_FRIENDS,
    	SEND_MSG,
    	STREAM_CONNECT_TO_SEND,
    	STREAM_CONNECT_TO_RECEIVE,
    	STREAM_PLAY,
    	HTTP_JOB,
    }
    
    public enum ListCellStyle {
    	LIGHT,
    	DARK,
    }
    
    public enum ImageSize {
    	SMALL,
    	MEDIUM,
    	LARGE,
    }
    
    public enum PlayStatus {
    	PLAY,
    	PAUSE,
    	NOSONG,
    }
    
    /**
     * sender id 밑에 표시하는 message의 종류
     */
    public enum ChatNoticeType {
    	/**
    	 * ChatStreamHandler.getNoticeMessage takes one of these. handlePacket compares plain type
    	 * strings such as "SONG_SHARE" and "SONG_REQUEST_ACCEPT", not these constants.
    	 */
    	SONG_MINE,
    	SONG_OTHER,
    	SONG_REQUEST,
    	SONG_REQUEST_ACCEPT,
    	SONG_REQUEST_DENY,
    	
    	MESSAGE,
    	
    	SONG_SHARE,
    	SONG_SHARE_ACCEPT,
    	SONG_SHARE_DENY,
    }
    
    /**
     * Message type codes are strings; the "0" literal that handlePacket passes to saveMessage has
     * the same value as MSG_TYPE_NOTICE.
     */
    public static final String MSG_TYPE_NOTICE = "0";
    public static final String MSG_TYPE_TEXT = "1";
    public static final String MSG_TYPE_YOUTUBE = "2";
    public static final String MSG_TYPE_PHOTO = "3";
    public static final String MSG_TYPE_MUSIC_SHARE = "4";
	    	
	
	
	/**
	 * These copy drawable resource ids from R when the class is initialized.
	 */
	public static final int DEFAULT_ARTWORK_LARGE = R.drawable.default_artwork_large;
	public static final int DEFAULT_ARTWORK_SMALL = R.drawable.default_artwork_small;
	public static final int DEFAULT_ARTWORK_MEDIUM = R.drawable.default_artwork_medium;	
	
	public static final int ARTWORK_MEDIUM_WIDTH = 350;
	public static final int ARTWORK_MEDIUM_HEIGHT = 350;
	
	public static final int ARTWORK_LARGE_BLUR_WIDTH = 410;
	public static final int ARTWORK_LARGE_BLUR_HEIGHT = 600;
	
	public static final int ARTWORK_SMALL_WIDTH = 200;
	public static final int ARTWORK_SMALL_HEIGHT = 200;
	
	// memory cache size = up to 5MB
	public static final int MEM_CACHE_SIZE = 1024 * 1024 * 5; 
	
	///////////////////////////////////////////////////////////////////////////
	/// * playlist
	///////////////////////////////////////////////////////////////////////////
    
    public static final long PLAYLIST_ALL_SONGS = -2;
    /**
     * Together with the line above, the playlist ids use the negative values -1 through -5, each
     * exactly once.
     */
    public static final long PLAYLIST_PODCASTS_PLAYLIST = -3;
    public static final long PLAYLIST_ID_RECENTLY_ADDED = -1;
    public static final long PLAYLIST_ID_RECENTLY_PLAYED = -5;
    public static final long PLAYLIST_ID_FAVORITE = -4;
    
	
	/**
	 * Account types are single-letter codes.
	 */
	public static final String ACCOUNT_EMAIL = "E";
	public static final String ACCOUNT_FACEBOOK = "F";
	
	public static final String[] inapp_product_ids = {
			"1year_final" 
	};
	
    public static final int FREE_TRIAL_DAYS = 31;
    
    public static final int NOTIFICATION_STORE_COUNT = 1000;
    
    /** 음악 공유 요청 후 응답 만료 시간 **/
    public static final long MUSIC_SHARE_ACTION_EXPIRE = 5 * 60 * 1000;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int and then widened to long.
     */
    public static final long SYNC_FRIEND_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    public static final long SYNC_MESSAGE_INTERVAL = 10 * 60 * 1000; // 10 mins
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final long SYNC_NOTIFICATION_INTERVAL = 30 * 60 * 1000; // 30 mins
    /**
     * 24 * 60 = 1,440, counted in minutes rather than in milliseconds like the intervals above.
     */
    public static final long SYNC_EXPIRE_MINUTE = 24 * 60; // 1 day

    
}
