/*
 * Holds the string keys that name screens pushed onto the home content stack, and supplies the
 * stack's root screen. Callers pass one of these keys with a fragment when adding content; for
 * example, the library screen pushes the friends list under FRIEND_PLAY and the inbox under INBOX.
 * The keys are plain constants, so two screens only share a key if they are given the same string.
 * The stack always starts from a new library screen, built by onCreateBaseFragment.
 */
package com.nortaria.android.fragment.home;

import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.FragmentStackFragmentBase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ContentFragment에서 사용될 Fragment Key를 정의하고 기본 Fragment를 설정한다.
 */
public class FragmentHomeContent extends FragmentStackFragmentBase {

    /**
     * Keys for the library root and the inbox; the inbox key is the one the library toolbar's
     * inbox button uses when it pushes the inbox screen.
     */
    public static final String LIBRARY = "library";
    public static final String INBOX = "inbox";

    //Playlist
    public static final String CREATE_PLAYLIST = "create_playlist";
    /**
     * Each key is a distinct string within this class, so a screen can be found again by the key
     * it was added under.
     */
    public static final String SELECT_PLAYLIST = "select_playlist";

    //Library
    public static final String LIBRARY_PLAYLIST_USER_SONGS = "library_playlist_user_songs";
    public static final String LIBRARY_PLAYLIST_SYSTEM_SONGS = "library_playlist_system_songs";
    public static final String LIBRARY_ARTIST_VIEW = "library_artist";
    public static final String LIBRARY_GENRE_SONGS = "library_genre_songs";
    public static final String LIBRARY_FOLDER_SONGS = "library_folder_songs";
    public static final String ALBUM_SONGS = "album_songs";
    public static final String LIBRARY_SONG_SELECT = "library_song_select";
    public static final String LIBRARY_SEARCH = "library_search";

    //Settings
    public static final String SETTING = "setting";
    public static final String SLEEP_TIMER = "sleeptimer";
    public static final String RINGTONE_MAKER = "ringtonemaker";
    public static final String RINGTONE_LIST = "ringtonelist";
    public static final String EQUALIZER = "equalizer";
    public static final String SETTING_DESIGN_TAB = "setting_design_tab";

    //Tag
    public static final String TAG_EDITOR = "tag_editor";
    public static final String TAGFIX_SELECT_SONG = "tagfix_select_song";
    public static final String TAGFIX_PREIVEW = "tagfix_preview";

    // Friends
    public static final String FRIEND_SELECT_FOR_SHARE = "friend_select_for_share";
    public static final String FRIEND_PLAY = "friend_play";
    public static final String FRIEND_MANAGE = "friendmanage";
    public static final String FRIEND_SEARCH = "friend_search";
    public static final String FRIEND_SELECT_CHAT = "friend_select_chat";

    //Folder
    public static final String FOLDER_RENAME = "folder_rename";
    public static final String GENRE_RENAME = "genre_rename";

    //Social
    public static final String NOTIFICATION = "notification";
    public static final String STORY_COMPOSER = "story_composer";
    public static final String IMAGE_SEARCH = "image_search";
    public static final String SHARE_LINK = "share_link";
    public static final String CHAT_CONTAINER = "chatroom_container";

    /**
     * Called by the stack base class to create its root screen. It returns a new
     * FragmentHomeLibrary each time, so a rebuilt stack gets a fresh tabbed home rather than
     * reusing an old instance.
     */
    @Override
    protected FragmentBase onCreateBaseFragment() {
        return FragmentHomeLibrary.newInstance();
    }

    /**
     * Source retention means this marker annotation is dropped at compile time and cannot be read
     * by reflection at run time. It has no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentFragment {
    }
}
