/*
 * Builds and shows the action menu for a single song, opened by tapping the anchor view passed to
 * the constructor. show() inflates a fresh menu on each tap. It drops the favorite and playlist
 * removal items that do not fit the list the song is shown in, which is given by the parent
 * object. It then maps each chosen item to a playback, sharing, editing or storage call on the
 * song id. Deleting the song, removing it from favorites or removing it from a playlist takes it
 * out of the shown list, so these actions then call the optional delete listener to let the owner
 * refresh.
 */
package com.nortaria.android.controller.popupmenu;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.fragment.FragmentMusicShareOtherApp;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.models.Album;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuSong {
    private Context mContext;
    private View mAnchor;
    private long mSongId;
    private Object mParentObject;
    private String mTitle;
    private String mArtist;
    /**
     * Optional and may be null. Called after the song is deleted, or removed from the favorites or
     * playlist it is listed in, so the owner can update its list.
     */
    private OnSongDeleteListener mListener;

    public interface OnSongDeleteListener {
        void onDeleted();
    }

    /**
     * Only stores the arguments and binds the anchor's click to show(); nothing appears until the
     * anchor is tapped. The context must be a HomeActivity for the share, add to playlist and
     * ringtone items, and an Activity for the tag editor item, because those branches cast it.
     */
    public PopupmenuSong(Context context, View anchor, Object parentObj, long songId, String title, String artist, OnSongDeleteListener listener) {
        mContext = context;
        mAnchor = anchor;
        mParentObject = parentObj;
        mSongId = songId;
        mTitle = title;
        mArtist = artist;
        mListener = listener;
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    public void show() {
        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(R.menu.popup_menu_song);

        // Playlist id -4 keeps remove from favorite and loses add to favorite. Ids -1 and -5,
        // genres, albums and any other parent, a null one included, lose both removal items. Any
        // other playlist id keeps remove from playlist. So remove from playlist only appears when
        // the parent is a Playlist, which the later cast of mParentObject relies on.
        if (mParentObject instanceof Playlist) {
            Playlist playlist = (Playlist) mParentObject;
            if (playlist.mPlaylistId == -4L) {
                // favorite
                popupMenu.getMenu().removeItem(R.id.action_music_add_to_favorite);
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
            } else if (playlist.mPlaylistId == -1L) {
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
            } else if (playlist.mPlaylistId == -5L) {
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
            } else {
                // normal playlist
                popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
            }
        } else if (mParentObject instanceof Genre) {
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
        } else if (mParentObject instanceof Album) {
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
        } else {
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_playlist);
        }

        // Each branch passes the song id as a one-element array where the helper takes several
        // ids. Send file builds a content URI by appending the id to the external audio media URI,
        // so id 42 becomes that URI followed by /42.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The friend selector calls back with a friend, or with null when the user picks
                // sharing with other apps.
                if (item.getItemId() == R.id.action_music_share_with) {
                    // share
                    NaviUtils.showFriendSelector((HomeActivity) mContext, FragmentFriendSelector.FriendSelectMode.SHARE, mSongId, new FragmentFriendSelector.OnFriendSelectListener() {
                        @Override
                        public void onFriendSelected(@Nullable final Friend friend, long songId) {
                            if (friend != null) {
                                // friend
                                new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, new LocalMusicInfoController.OnLocalMusicLoadListener() {
                                    @Override
                                    public void onMusicInfoLoaded(LocalMusic localMusic) {
                                        MusicShareController.getInstance().share(new ChatRoom(friend), localMusic.getSong());
                                    }
                                }).load(songId);
                                // Runs as soon as load() returns, so the chat screen opens without
                                // waiting for the song info callback that posts the share.
                                NaviUtils.showChat((HomeActivity) mContext, friend);
                            } else {
                                // share with other apps
                                ((HomeActivity) mContext).addContentFragment(FragmentMusicShareOtherApp.newInstance(songId), "share_link");

                            }
                        }
                    });
                } else if (item.getItemId() == R.id.action_music_play) {
                    // play
                    MusicUtils.playAll(mContext, new long[]{mSongId}, 0, false);
                } else if (item.getItemId() == R.id.action_music_play_next) {
                    // play next
                    MusicUtils.playNext(new long[]{mSongId});
                } else if (item.getItemId() == R.id.action_music_add_queue) {
                    // add to queue
                    MusicUtils.addToQueue(mContext, new long[]{mSongId});
                } else if (item.getItemId() == R.id.action_music_add_to_favorite) {
                    // add to favorite
                    FavoritesStore.getInstance(mContext).add(mSongId);
                } else if (item.getItemId() == R.id.action_music_add_to_playlist) {
                    // add to playlist
                    NaviUtils.addSongsToPlaylist((HomeActivity) mContext, new long[]{mSongId});
                } else if (item.getItemId() == R.id.action_music_delete_file) {
                    // delete files
                    CommonUtils.showConfirmDialog(mContext,
                            mContext.getString(R.string.dialog_title_delete, mTitle),
                            mContext.getString(R.string.dialog_message_cannot_be_undone),
                            new CommonUtils.ConfirmDialogResultListener() {
                                @Override
                                public void onClick(boolean result) {
                                    // Only a confirmed dialog deletes; cancelling leaves the file
                                    // in place and does not notify the listener.
                                    if (result) {
                                        // The listener is told only after this delete call
                                        // returns.
                                        MusicUtils.deleteTracks(mContext, new long[]{mSongId});
                                        if (mListener != null)
                                            mListener.onDeleted();
                                    }
                                }
                            });
                } else if (item.getItemId() == R.id.action_music_ringtone) {
                    // ringtone
                    NaviUtils.showRingtoneMaker((HomeActivity) mContext, mSongId);
                } else if (item.getItemId() == R.id.action_music_wallpaper) {
                    // wallpaper
                    MusicUtils.setWallpaper(mContext, mSongId);
                } else if (item.getItemId() == R.id.action_music_remove_from_favorite) {
                    // remove from favorite
                    FavoritesStore.getInstance(mContext).remove(mSongId);
                    // Removing from favorites notifies the listener like a deletion, since the
                    // song leaves the favorites list being shown.
                    if (mListener != null)
                        mListener.onDeleted();

                } else if (item.getItemId() == R.id.action_music_remove_from_playlist) {
                    // remove from playlist
                    MusicUtils.removeFromPlaylist(mContext, mSongId, ((Playlist) mParentObject).mPlaylistId);
                    if (mListener != null)
                        mListener.onDeleted();

                } else if (item.getItemId() == R.id.action_music_edit_tag) {
                    // tag editor
                    NaviUtils.showEditTagView((Activity) mContext, mSongId);
                } else if (item.getItemId() == R.id.action_music_send_file) {
                    // send file
                    NaviUtils.sendFile(mContext, Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSongId));
                }
                return false;
            }
        });
        popupMenu.show();
    }
}
