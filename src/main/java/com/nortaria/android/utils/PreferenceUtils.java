/*
 * Reads and writes single key-value settings in one private SharedPreferences file named
 * "musicbuddy", and keeps the key names in a nested interface. Every setter and getter reopens
 * that same file through the application context, so any Context, such as an Activity, can be
 * passed in. Each typed overload pairs a put method with its matching get method. A key must be
 * read back with the same type it was written with, because SharedPreferences throws
 * ClassCastException when the stored type differs.
 */
package com.nortaria.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    
	/**
	 * Writes one value and commits synchronously on the calling thread. The boolean success result
	 * of commit is discarded, so a failed write goes unreported. A null value makes putString
	 * remove the key.
	 */
	public static void set(Context context, String name, String value){
        SharedPreferences appInfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appInfo.edit();
        editor.putString(name, value);  
        editor.commit();
    }
	
	/**
	 * Overload resolution matters here. A plain literal such as 5 selects this int version, while
	 * 5L selects the long version, and the two are stored as different types under the key.
	 */
	public static void set(Context context, String name, int value){
        SharedPreferences appInfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appInfo.edit();
        editor.putInt(name, value);  
        editor.commit();
    }
	public static void set(Context context, String name, long value){
        SharedPreferences appInfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appInfo.edit();
        editor.putLong(name, value);  
        editor.commit();
    }
	public static void set(Context context, String name, boolean value){
        SharedPreferences appInfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appInfo.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * Returns def when the key is absent, otherwise the stored value.
     */
    public static String get(Context context, String name, String def){
        SharedPreferences appinfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        return appinfo.getString(name,def);
    }
    
	public static int get(Context context, String name, int def){
        SharedPreferences appinfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        return appinfo.getInt(name,def);
    }
	
    /**
     * A key written through the int setter must not be read here, because getLong on an int entry
     * throws ClassCastException rather than widening.
     */
    public static long get(Context context, String name, long def){
        SharedPreferences appinfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        return appinfo.getLong(name,def);
    }
    
    public static boolean	get(Context context, String name, boolean def){
        SharedPreferences appinfo = context.getApplicationContext().getSharedPreferences("musicbuddy", Context.MODE_PRIVATE);
        return appinfo.getBoolean(name,def);
    }
    
    /**
     * Key strings for the methods above. All value types share one namespace in the file, so two
     * constants with equal text would overwrite each other's entries.
     */
    public interface PreferenceName {
        String APP_VERSION = "shary_app_version";
    	String APP_VERSION_CHECK_TIME = "shary_app_version_check_time";
    	
    	String LAST_ADDED_DATE_FILTER_VALUE = "library_lastadded_date_filter_value";
        String LAST_ADDED_DATE_FILTER_SELECTED_POSITION = "library_lastadded_date_filter_selected_position";
        String EQUALIZER_ENABLED = "simple_eq_equalizer_enable";
        String EQUALIZER_PRESET_REVERB = "equalizer_reverb_preset";
        String EQUALIZER_REVERB_LEVEL = "equalizer_reverb_level";
        String EQUALIZER_ROOMLEVEL    ="equalizer_reverb_roomlevel";
        String TRENDING_UPDATE_MY_STATUS ="trending_update_my_status";
        String LAST_TIME_SYNC_FRIEND="last_sync_friend_time";
        String LAST_TIME_SYNC_MESSAGE="last_message_sync_time";
        String LAST_TIME_SYNC_NOTIFICATION="last_notification_sync_time";
        String FRIEND_SONG_BADGE="badge_friend_song";
        String MESSAGE_BADGE="badge_message";
        String LAST_NOTIFICATION_ID="last_notification_id";
        String LAST_MESSAGE_ID="last_message_id";
        
        String NOTIFICATION_BADGE="badge_notification";
        String FIRST_TIME_SYNC="FIRST_TIME_SYNC_";
        String PREFIX_FRIEND_PLAY_TIME="friend_play_time:";
        
        String FIRST_TIME_CONTACT_UPLOAD="firsttimecontactupload";
        
        String FIRST_TIME_CONTACT_UPLOAD_CHECK="isfirstimecontactcheck";
        
        String IS_SUBSCRIBE="SUBSCRIBE_PRODUCT";
        
        String DISPLAY_LYRICS ="displaylyrics";
        String METATAGEDITOR_FILE_RENAME="filerename";
        
        public static final String MUSIC_EFFECT_3D_VALUE="pref_3d_effect";
        
        public static final String LOGIN_SKIP ="login_skip";
        public static final String FOLDER_SORT_OPTION="folder_sort_option_new";
        
        public static final String IS_FIRST_TIME ="isfirsttime";
    }

}
