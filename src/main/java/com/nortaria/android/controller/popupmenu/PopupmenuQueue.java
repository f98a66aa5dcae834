/*
 * Shows a popup menu for one song in the queue, identified by the id, title and artist given at
 * construction. The constructor wires the anchor's click to show, so creating the object is enough
 * to make the anchor open the menu. Each show checks FavoritesStore and drops whichever favorite
 * item does not apply, so only add or only remove is offered. Several branches cast the context to
 * HomeActivity and close its right menu. The delete listener fires after a removal from the queue
 * and after a confirmed file delete.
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
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuQueue {
    Context mContext;
    View mAnchor;
    long mSongId;
    String mTitle;
    String mArtist;
    OnSongDeleteListener mListener;

    public PopupmenuQueue(Context context, View anchor, long songId, String title, String artist, OnSongDeleteListener onSongDeleteListener){
        mContext = context;
        mAnchor = anchor;
        mSongId = songId;
        mTitle = title;
        mArtist = artist;
        mListener = onSongDeleteListener;

        // Sets the anchor's click listener, replacing any earlier one. The menu is rebuilt on
        // every click.
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    public void show(){

        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(R.menu.popup_menu_queue);

        // Favorite state is read at show time. A favorite song loses the add item, and any other
        // song loses the remove item.
        if(FavoritesStore.getInstance(mContext).isFavorite(mSongId)){
            popupMenu.getMenu().removeItem(R.id.action_music_add_to_favorite);
        } else {
            popupMenu.getMenu().removeItem(R.id.action_music_remove_from_favorite);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if( item.getItemId() == R.id.action_music_share_with){

                    // The context must be a HomeActivity here. The right menu is closed before the
                    // friend selector is opened.
                    final HomeActivity homeActivity = (HomeActivity) mContext;
                    homeActivity.hideRightMenu();
                    NaviUtils.showFriendSelector(homeActivity, FragmentFriendSelector.FriendSelectMode.SHARE, mSongId, new FragmentFriendSelector.OnFriendSelectListener() {
                        @Override
                        public void onFriendSelected(@Nullable final Friend friend, long songId) {
                            // A non-null friend shares in a chat. A null friend opens the
                            // share-link fragment for other apps.
                            if(friend != null){
                                new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, new LocalMusicInfoController.OnLocalMusicLoadListener() {
                                    @Override
                                    public void onMusicInfoLoaded(LocalMusic musicInfo) {
                                        MusicShareController.getInstance().share(new ChatRoom(friend), musicInfo.getSong());
                                    }
                                }).load(songId);
                                // Unlike the player menu, the chat is opened right after load is
                                // started, not inside the load callback.
                                NaviUtils.showChat(homeActivity, friend);
                            } else {
                                homeActivity.addContentFragment(FragmentMusicShareOtherApp.newInstance(songId), "share_link");
                            }
                        }
                    });

                } else if (item.getItemId() == R.id.action_music_remove_from_queue){
                    // The listener is notified at once, through the same callback a confirmed file
                    // delete uses.
                    MusicUtils.removeTrack(mSongId);
                    if(mListener != null)
                        mListener.onDeleted();

                } else if (item.getItemId() == R.id.action_music_add_to_favorite){

                    // The favorite change only becomes visible in the menu on the next show,
                    // because the menu is rebuilt then.
                    FavoritesStore.getInstance(mContext).add(mSongId);

                } else if (item.getItemId() == R.id.action_music_remove_from_favorite){

                    FavoritesStore.getInstance(mContext).remove(mSongId);
                } else if (item.getItemId() == R.id.action_music_add_to_playlist){
                    // Opens the add-to-playlist screen with a one-element id array, then closes
                    // the right menu.
                    NaviUtils.addSongsToPlaylist((HomeActivity) mContext, new long[]{mSongId});
                    ((HomeActivity) mContext).hideRightMenu();
                } else if (item.getItemId() == R.id.action_music_delete_file){

                    CommonUtils.showConfirmDialog(mContext,
                            mContext.getString(R.string.dialog_title_delete, mTitle),
                            mContext.getString(R.string.dialog_message_cannot_be_undone),
                            new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if (result) {
                                // Runs only when the user confirms. Cancelling neither deletes nor
                                // notifies.
                                MusicUtils.deleteTracks(mContext, new long[]{ mSongId } );
                                if(mListener != null)
                                    mListener.onDeleted();
                            }
                        }
                    });

                } else if (item.getItemId() == R.id.action_music_ringtone){
                    NaviUtils.showRingtoneMaker((HomeActivity) mContext, mSongId);
                } else if (item.getItemId() == R.id.action_music_wallpaper){
                    MusicUtils.setWallpaper(mContext, mSongId);
                } else if ( item.getItemId() == R.id.action_music_edit_tag){
                    // The helper call needs only an Activity, but the next line still casts to
                    // HomeActivity.
                    NaviUtils.showEditTagView((Activity) mContext, mSongId);
                    ((HomeActivity) mContext).hideRightMenu();
                } else if (item.getItemId() == R.id.action_music_send_file){
                    NaviUtils.sendFile(mContext, Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSongId));
                }
                // Returns false, as the player menu does, after the action has run.
                return false;
            }
        });

        popupMenu.show();
    }

    public interface OnSongDeleteListener {
        public void onDeleted();
    }
}
