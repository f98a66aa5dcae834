/*
 * Gathers the app's screen navigation as static helpers. Each helper either starts an activity
 * with an intent whose extras carry its arguments, or asks a HomeActivity to show or add a content
 * fragment under a string tag. Many fragment helpers first call showFragmentIfExist with their tag
 * and add a new fragment only when it returns false, so repeated calls reuse one screen per tag;
 * the rest add without checking. Several helpers cast the given Context to Activity,
 * AppCompatActivity or HomeActivity, so callers must pass such an object. Share, mail and store
 * launches catch ActivityNotFoundException and show a toast instead.
 */
package com.nortaria.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.activity.MusicRegisterActivity;
import com.nortaria.android.activity.MusicViewActivity;
import com.nortaria.android.activity.MusicViewCommentInputActivity;
import com.nortaria.android.activity.NewsFeedComposerActivity;
import com.nortaria.android.activity.NewsFeedViewActivity;
import com.nortaria.android.activity.SplashActivity;
import com.nortaria.android.activity.UserViewActivity;
import com.nortaria.android.activity.YoutubePlayerActivity;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.FragmentNotifications;
import com.nortaria.android.fragment.FragmentSleepTimer;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.fragment.equalizer.FragmentEqualizerTab;
import com.nortaria.android.fragment.friendmanage.FragmentFriendManage;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSearch;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.fragment.library.DialogSongSelector;
import com.nortaria.android.fragment.library.FragmentLibraryAlbumSongs;
import com.nortaria.android.fragment.library.FragmentLibraryArtist;
import com.nortaria.android.fragment.library.FragmentLibraryFolderRename;
import com.nortaria.android.fragment.library.FragmentLibraryFolderSongs;
import com.nortaria.android.fragment.library.FragmentLibraryGenreRename;
import com.nortaria.android.fragment.library.FragmentLibrarySearch;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylistCreateOrRename;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylistSelect;
import com.nortaria.android.fragment.metatag.FragmentFixTagSelectSongs;
import com.nortaria.android.fragment.metatag.FragmentImageSearch;
import com.nortaria.android.fragment.metatag.FragmentTagEditor;
import com.nortaria.android.fragment.ringtone.FragmentRingtoneEditor;
import com.nortaria.android.fragment.ringtone.FragmentRingtoneList;
import com.nortaria.android.fragment.setting.FragmentSettingDesignMenu;
import com.nortaria.android.fragment.setting.FragmentSettingToolbar;
import com.nortaria.android.fragment.signin.DialogLogin;
import com.nortaria.android.models.Album;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.chat.ChatRoom;

import java.io.File;
import java.util.List;

public class NaviUtils {

    /**
     * The mode string is both the dialog's mode argument and its fragment tag, so while a dialog
     * with that tag is attached a second call adds nothing. executePendingTransactions performs
     * the add at once, so an immediate repeat call finds the fragment by tag rather than adding a
     * second copy. The context must be an AppCompatActivity.
     */
    public static void showDialog(Context context, DialogFragmentWrapper.DialogStyle style, String mode, String key, Object listener) {
        FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
        DialogFragmentWrapper fragment = (DialogFragmentWrapper) fm.findFragmentByTag(mode);
        if (fragment == null) {
            DialogFragmentWrapper d = DialogFragmentWrapper.newInstance(style, mode, key, listener);
            fm.beginTransaction().add(d, mode).commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * The transition override has to come right after startActivity to apply the app's incoming
     * and outgoing animations to this launch; the cast requires context to be an Activity.
     */
    public static void startActivity(Context context, Intent in) {
        context.startActivity(in);
        ((Activity)context).overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
    }

    /**
     * Shows the login dialog under the tag "signin" on the activity's support fragment manager.
     */
    public static void showLogin(AppCompatActivity activity) {
        DialogLogin d = DialogLogin.newInstance();
        d.show(activity.getSupportFragmentManager(), "signin");
    }

    /**
     * The ordinal of these values travels as the MODE int extra, so reordering them changes which
     * mode an already built intent asks for.
     */
    public enum HomeInitMode {DEFAULT, FRIEND_MANAGE, FRIEND_PLAY, CHAT, NOTIFICATION}

    public static void showHome(Context context, HomeInitMode mode) {
        Intent in = new Intent(context, HomeActivity.class);
        in.putExtra("MODE", mode.ordinal());
        startActivity(context, in);
    }

    /**
     * Returns to the base content inside the current HomeActivity without starting a new activity.
     */
    public static void showHome(HomeActivity homeActivity) {
        homeActivity.showBaseContentFragment();
    }

    public static void showSplash(Context context) {
        Intent in = new Intent(context, SplashActivity.class);
        startActivity(context, in);
    }

    /**
     * Inside HomeActivity the selector becomes a content fragment; any other activity gets it as a
     * dialog, which requires an AppCompatActivity. Both paths use the tag "library_song_select"
     * and forward the same listener and mode.
     */
    public static void showMusicSearchDialog(Activity activity, FragmentLibrarySongSelector.Mode mode, FragmentLibrarySongSelector.OnSongSelectListener listener) {
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).addContentFragment(FragmentLibrarySongSelector.newInstance(listener, mode), "library_song_select");
        }  else {
            DialogSongSelector dialog = DialogSongSelector.newInstance(listener, mode);
            dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "library_song_select");
        }
    }

    /**
     * Brings back an existing search screen tagged "library_search" if one exists, else adds a new
     * one; the helpers below that call showFragmentIfExist follow the same show-or-add pattern
     * with their own tags.
     */
    public static void showLibrarySearch(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("library_search")) {
            homeActivity.addContentFragment(new FragmentLibrarySearch(), "library_search");
        }
    }

    public static void showEqualizer(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("equalizer")) {
            homeActivity.addContentFragment(FragmentEqualizerTab.newInstance(), "equalizer");
        }
    }

    public static void showSleepTimer(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("sleeptimer")) {
            homeActivity.addContentFragment(FragmentSleepTimer.newInstance(), "sleeptimer");
        }
    }

    public static void showQueue(HomeActivity homeActivity) {
        homeActivity.showRightMenu();
    }

    public static void showTagFixer(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("tagfix_select_song")) {
            homeActivity.addContentFragment(FragmentFixTagSelectSongs.newInstance(), "tagfix_select_song");
        }
    }

    public static void showSettingScreen(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("setting")) {
            homeActivity.addContentFragment(FragmentSettingToolbar.newInstance(), "setting");
        }
    }

    public static void showSettingDesignTab(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("setting_design_tab")) {
            homeActivity.addContentFragment(new FragmentSettingDesignMenu(), "setting_design_tab");
        }
    }

    public static void showFriendManage(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("friendmanage")) {
            homeActivity.addContentFragment(FragmentFriendManage.newInstance(), "friendmanage");
        }
    }

    /**
     * Builds a plain-text share whose subject includes the user's name and opens it through a
     * chooser; if no activity can take it, a long toast is shown instead of the exception
     * escaping.
     */
    public static void showFriendInvite(Context context) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.msg_invite_subject, User.getUserName()));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_invite_body));
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.dialog_title_share)));
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, "No apps available to send", android.widget.Toast.LENGTH_LONG).show();
        }
    }


    public static void showNotification(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("notification")) {
            homeActivity.addContentFragment(FragmentNotifications.newInstance(), "notification");
        }
    }

    /**
     * Adds a folder screen without first checking for an existing one tagged
     * "library_folder_songs".
     */
    public static void showFolderSongs(HomeActivity homeActivity, Folder folder) {
        homeActivity.addContentFragment(FragmentLibraryFolderSongs.newInstance(folder), "library_folder_songs");
    }

    /**
     * A positive songId opens the tag editor directly, but only when the activity is a
     * HomeActivity. Zero or a negative id first opens the song selector in SINGLE mode, and the
     * editor opens for the first selected song.
     */
    public static void showEditTagView(final Activity activity, long songId) {
        if (songId > 0) {
            if (activity instanceof HomeActivity)
                ((HomeActivity) activity).addContentFragment(FragmentTagEditor.newInstance(songId), "tag_editor");
        } else {
            showMusicSearchDialog(activity, FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
                @Override
                public void onSelected(List<Song> items) {
                    // The selector was added as the top content fragment in a HomeActivity, so it
                    // is closed before the editor is added; items.get(0) expects at least one
                    // selected song.
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity)activity).closeTopContentFragment();
                        ((HomeActivity) activity).addContentFragment(FragmentTagEditor.newInstance(items.get(0).mSongId), "tag_editor");
                    }
                }
            });
        }
    }

    /**
     * The listener is handed to the ImageSelectController singleton rather than to the fragment,
     * so it is set before the search fragment is created and added.
     */
    public static void showArtworkSearch(HomeActivity activity, String title, String artist, ImageSelectController.OnImageSelectListener listener) {
        ImageSelectController.getInstance().setListener(listener);
        FragmentImageSearch f = FragmentImageSearch.newInstance(artist, title);
        activity.addContentFragment(f, "image_search");
    }

    public static void showUserInfo(Context context, long mem_idx) {
        Intent in = new Intent(context, UserViewActivity.class);
        in.putExtra("mem_idx", mem_idx);
        startActivity(context, in);
    }

    @Deprecated
    public static void showNewsfeedComposer(Context context) {
        Intent in = new Intent(context, NewsFeedComposerActivity.class);
        startActivity(context, in);
    }

    /**
     * Looks up an existing chat container by tag. If one exists it is shown as it is and the given
     * chatRoom is not passed to it; otherwise a new container is created for chatRoom.
     */
    public static void showChat(HomeActivity homeActivity, ChatRoom chatRoom) {
        ChatRoomContainerFragment chatRoomContainerFragment = (ChatRoomContainerFragment)homeActivity.getFragment("chatroom_container");
        if (chatRoomContainerFragment == null) {
            homeActivity.addContentFragment(ChatRoomContainerFragment.newInstance(chatRoom), "chatroom_container");
        } else {
            homeActivity.showContentFragment(chatRoomContainerFragment, "chatroom_container");
        }
    }

    /**
     * Wraps the friend in a new ChatRoom and reuses the HomeActivity overload.
     */
    public static void showChat(HomeActivity homeActivity, Friend friend) {
        ChatRoom chatRoom = new ChatRoom(friend);
        showChat(homeActivity, chatRoom);
    }

    /**
     * Outside HomeActivity, relaunches HomeActivity with the room as the CHATROOM parcelable, MODE
     * set to CHAT's ordinal and kind "msg". CLEAR_TOP together with SINGLE_TOP closes the
     * activities above an existing HomeActivity in the task and delivers the intent to it through
     * onNewIntent instead of recreating it.
     */
    public static void showChat(Activity activity, ChatRoom chatroom) {
        if (activity instanceof HomeActivity) {
            showChat((HomeActivity)activity, chatroom);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("kind", "msg");
            bundle.putParcelable("CHATROOM", chatroom);
            bundle.putInt("MODE", HomeInitMode.CHAT.ordinal());

            Intent intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(bundle);
            startActivity(activity, intent);
        }
    }

    /**
     * Delegates with a start value of 0.
     */
    public static void showYoutubePlayer(Context context, String id) {
        showYoutubePlayer(context, id, 0);
    }

    /**
     * The video id and the start value go as the ID string and START int extras.
     */
    public static void showYoutubePlayer(Context context, String id, int start) {
        Intent in = new Intent(context, YoutubePlayerActivity.class);
        in.putExtra("ID", id);
        in.putExtra("START", start);
        startActivity(context, in);
    }

    /**
     * Adds the selector under the tag "friend_select_for_share" without checking for an existing
     * one.
     */
    public static void showFriendSelector(HomeActivity homeActivity, FragmentFriendSelector.FriendSelectMode mode, long songId, FragmentFriendSelector.OnFriendSelectListener listener) {
        FragmentFriendSelector f = FragmentFriendSelector.newInstance(mode, songId, listener);
        homeActivity.addContentFragment(f, "friend_select_for_share");
    }

    /**
     * Opens a chooser for a mailto intent to the support mailbox; if nothing handles it, a short
     * toast is shown instead.
     */
    public static void showContactUs(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        try {
            startActivity(context, Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showNewsFeedViewer(Context context, String feed_id, int initTab) {
        Intent in = new Intent(context, NewsFeedViewActivity.class);
        in.putExtra("feed_id", feed_id);
        in.putExtra("init_tab", initTab);
        startActivity(context, in);
    }

    /**
     * The launch goes through the fragment, so the result returns to that fragment's
     * onActivityResult with requestCode. The fragment must be attached, because getActivity
     * supplies the intent's context.
     */
    public static void showMusicRegister(int requestCode, Fragment fragment, long songId, String title, String artist) {
        Intent in = new Intent(fragment.getActivity(), MusicRegisterActivity.class);
        in.putExtra("SONG_ID", songId);
        in.putExtra("TITLE", title);
        in.putExtra("ARTIST", artist);
        fragment.startActivityForResult(in, requestCode);
    }

    /**
     * Builds an Artist from the id and name with both remaining constructor arguments set to 0.
     */
    public static void showArtistView(HomeActivity activity, long id, String name) {
        showArtistView(activity, new Artist(id, name, 0, 0));
    }

    public static void showArtistView(HomeActivity activity, Artist artist) {
        activity.addContentFragment(FragmentLibraryArtist.newInstance(artist), "library_artist");
    }

    /**
     * Starts for a result with the fixed request code 10, so the calling activity's
     * onActivityResult must test for 10. The context must be an Activity, and no transition
     * override is applied here.
     */
    public static void showMusicCommentInput(Context context, long registeredSongId, String title) {
        Intent in = new Intent(context, MusicViewCommentInputActivity.class);
        in.putExtra("ID", registeredSongId);
        in.putExtra("TITLE", title);
        ((Activity)context).startActivityForResult(in, 10);
    }

    /**
     * Opens the TRANSPARENT_FULL dialog in mode "YOUTUBE_MUSIC" with key title + " " + artist,
     * e.g. "Song" and "Band" give "Song Band". Because showDialog reuses the tag, a second call
     * while the dialog is attached does nothing, even with a different query.
     */
    public static void showYoutubeSearch(Context context, String title, String artist) {
        showDialog(context, DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE_MUSIC", title + " " + artist, null);
    }


    /**
     * The tag names the album, so an existing screen for this album is shown as is and another
     * album gets a screen of its own.
     */
    public static void showAlbumView(HomeActivity homeActivity, Album album) {
        // For example, album id 42 gives the tag "album_songs:42", which is used both for the
        // lookup and for the add.
        if (!homeActivity.showFragmentIfExist("album_songs:" + album.mAlbumId)) {
            homeActivity.addContentFragment(FragmentLibraryAlbumSongs.newInstance(album), "album_songs:" + album.mAlbumId);
        }
    }

    /**
     * Builds a minimal Album from id and name, with empty strings and 0 for the other constructor
     * arguments.
     */
    public static void showAlbumView(HomeActivity homeActivity, long id, String name) {
        Album album = new Album(id, name, "", 0, "");
        showAlbumView(homeActivity, album);
    }

    public static void showPlaylistList(HomeActivity activity, long[] list) {
        activity.addContentFragment(FragmentLibraryPlaylistSelect.newInstance(list), "select_playlist");
    }

    /**
     * Performs the same launch-with-animation as startActivity inline, so context must be an
     * Activity.
     */
    public static void showMusicInfo(Context context, long musicId, int tab) {
        Intent in = new Intent(context, MusicViewActivity.class);
        in.putExtra("music_id", musicId);
        in.putExtra("tab", tab);
        context.startActivity(in);
        ((Activity)context).overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
    }

    public static void showFriendSearch(HomeActivity homeActivity) {
        homeActivity.addContentFragment(FragmentFriendSearch.newInstance(), "friend_search");
    }

    /**
     * Tries the store app's market: URI first, then the web details page for the same package id,
     * and shows a toast only when both fail. One Intent object is reused, with only its data
     * replaced.
     */
    public static void openMarket(Activity activity) {
        final String packageName = SharyApplication.getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("market://details?id=" + packageName));
        if (!startActivityIfExist(activity, intent)) { // if Google Play protocol fails
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!startActivityIfExist(activity, intent)) { // if http protocol also fails
                Toast.makeText(activity, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns ActivityNotFoundException into false, so openMarket can fall through to its next
     * option; other exceptions still propagate.
     */
    private static boolean startActivityIfExist(Context context, Intent aIntent) {
        try {
            context.startActivity(aIntent);
            return true;
        } catch (android.content.ActivityNotFoundException anfe) {
            return false;
        }
    }

    /**
     * The MIME type is taken from the content resolver for uri, and the chooser title comes from
     * title_send_file; if no app accepts the share, a long toast is shown.
     */
    public static void sendFile(Context context, Uri uri) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(context.getContentResolver().getType(uri));
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.title_send_file)));
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, "No apps available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The context must be a HomeActivity.
     */
    public static void showFolderRenameFragment(Context context, File folder) {
        ((HomeActivity)context).addContentFragment(FragmentLibraryFolderRename.newInstance(folder), "folder_rename");
    }

    /**
     * As with showChat, an existing rename screen is shown as it is and the new genre is not
     * passed to it.
     */
    public static void showGenreRenameFragment(HomeActivity homeActivity, Genre genre) {
        FragmentLibraryGenreRename fragmentLibraryGenreRename = (FragmentLibraryGenreRename)homeActivity.getFragment("genre_rename");
        if (fragmentLibraryGenreRename == null) {
            homeActivity.addContentFragment(FragmentLibraryGenreRename.newInstance(genre), "genre_rename");
        } else {
            homeActivity.showContentFragment(fragmentLibraryGenreRename, "genre_rename");
        }
    }

    /**
     * Create and edit both use the tag "create_playlist"; this overload passes no playlist, while
     * editPlaylist passes its id and name.
     */
    public static void showCreateNewPlaylist(HomeActivity homeActivity) {
        homeActivity.addContentFragment(FragmentLibraryPlaylistCreateOrRename.newInstance(), "create_playlist");
    }

    public static void editPlaylist(HomeActivity homeActivity, long playlistId, String playlistName) {
        homeActivity.addContentFragment(FragmentLibraryPlaylistCreateOrRename.newInstance(playlistId, playlistName), "create_playlist");
    }

    /**
     * Opens the same playlist selector as showPlaylistList, passing songs as its argument.
     */
    public static void addSongsToPlaylist(HomeActivity homeActivity, long[] songs) {
        homeActivity.addContentFragment(FragmentLibraryPlaylistSelect.newInstance(songs), "select_playlist");
    }

    public static void showRingtoneList(HomeActivity homeActivity) {
        if (!homeActivity.showFragmentIfExist("ringtonelist")) {
            homeActivity.addContentFragment(new FragmentRingtoneList(), "ringtonelist");
        }
    }

    /**
     * The id -1 makes the other overload ask for a song first.
     */
    public static void showRingtoneMaker(HomeActivity homeActivity) {
        showRingtoneMaker(homeActivity, -1);
    }

    /**
     * A positive id opens the editor at once; otherwise the song selector runs in SINGLE mode, and
     * on selection it is closed and the editor opens for the first chosen song.
     */
    public static void showRingtoneMaker(final HomeActivity activity, long id) {
        if (id > 0) {
            activity.addContentFragment(FragmentRingtoneEditor.newInstance(id), "ringtonemaker");
        } else {
            showMusicSearchDialog(activity, FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
                @Override
                public void onSelected(List<Song> items) {
                    activity.closeTopContentFragment();
                    activity.addContentFragment(FragmentRingtoneEditor.newInstance(items.get(0).mSongId), "ringtonemaker");
                }
            });
        }
    }

    /**
     * Opens this app's system details page by a package URI built from the application context's
     * package name; the result returns to the activity under requestCode.
     */
    public static void showAppSetting(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", SharyApplication.getContext().getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity overload, but the result returns to the fragment.
     */
    public static void showAppSetting(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", SharyApplication.getContext().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent, requestCode);
    }
}
