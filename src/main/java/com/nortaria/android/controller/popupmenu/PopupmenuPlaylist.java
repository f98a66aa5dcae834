/*
 * Shows a popup menu for one playlist and runs the chosen action through MediaStore or the music
 * helpers. Ids above zero get the user menu, and zero or negative ids get the system menu. The ids
 * -4, -1 and -5 go to the favorites, last-added and recently-played helpers; any other id is
 * treated as a MediaStore playlist id. The listener hears of a deletion only after the user
 * confirms it.
 */
package com.nortaria.android.controller.popupmenu;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuPlaylist {

    Context mContext;
    long mPlaylistId;
    View mAnchor;
    String mPlaylistName;
    OnPlaylistChangeListener mListener;

    public interface OnPlaylistChangeListener {
        public void onRenamed(String name);
        public void onDeleted();
    }

    public PopupmenuPlaylist(Context context, View anchor, long playlist_id, String playlistName, OnPlaylistChangeListener listener){
        mContext = context;
        mAnchor = anchor;
        mPlaylistId = playlist_id;
        mPlaylistName = playlistName;
        mListener = listener;
    }

    public void show(){

        int res = R.menu.popup_menu_playlist_user;
        // For example, id 12 inflates the user menu, while -4 or 0 inflates the system menu.
        if(mPlaylistId > 0)
            res = R.menu.popup_menu_playlist_user;
        else
            res = R.menu.popup_menu_playlist_system;

        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(res);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is delegated to the public handleMenu, which callers can also invoke
                // directly with a MenuItem.
                handleMenu(item);
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Dispatches on the item id. The list local is filled only by the add-to-queue and shuffle
     * branches.
     */
    public void handleMenu(MenuItem item){
        long[] list;

        if(item.getItemId() == R.id.menu_music_play){

            // The same id-to-source mapping is repeated in the add-to-queue and shuffle branches.
            // For example, -5 plays recently played and 12 plays playlist 12.
            if(mPlaylistId == -4) {
                MusicUtils.playFavorites(mContext);
            } else if (mPlaylistId == -1) {
                MusicUtils.playLastAdded(mContext, false);
            } else if(mPlaylistId == -5) {
                MusicUtils.playRecentlyPlayed(mContext);
            } else {
                MusicUtils.playPlaylist(mContext, mPlaylistId);
            }

        } else if (item.getItemId() == R.id.menu_music_delete){

            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.dialog_title_delete, mPlaylistName))
                    .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            // Appends the id to the external playlists URI, so id 12 targets
                            // .../audio/playlists/12. The row is removed only from the positive
                            // button.
                            final Uri mUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mPlaylistId);
                            mContext.getContentResolver().delete(mUri, null, null);
                            // The listener is notified only after the delete call returns. The
                            // negative button just dismisses.
                            if(mListener != null)
                                mListener.onDeleted();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.dialog_message_cannot_be_undone)
                    .create();
            dialog.show();

        } else if (item.getItemId() == R.id.menu_music_add_to_queue){

            // Resolves the song ids from the same source used for playback, then appends them to
            // the current play list.
            if(mPlaylistId == -4)
                list = MusicUtils.getSongListForFavorites(mContext);
            else if (mPlaylistId == -1)
                list = MusicUtils.getSongListForLastAdded(mContext);
            else if(mPlaylistId == -5)
                list = MusicUtils.getSongListForRecentlyPlayed(mContext);
            else
                list = MusicUtils.getSongListForPlaylist(mContext, mPlaylistId);
            MusicUtils.addToCurrentPlaylist(mContext, list);

        } else if (item.getItemId() == R.id.menu_music_rename){

            // Casts the context, so this branch needs a HomeActivity context.
            NaviUtils.editPlaylist((HomeActivity) mContext, mPlaylistId, mPlaylistName);

        }
        else if (item.getItemId() == R.id.menu_music_shuffle){
            // The list lookup matches the add-to-queue branch. Only the final call differs,
            // passing 0 and true to playAll.
            if(mPlaylistId == -4)
                list = MusicUtils.getSongListForFavorites(mContext);
            else if (mPlaylistId == -1)
                list = MusicUtils.getSongListForLastAdded(mContext);
            else if(mPlaylistId == -5)
                list = MusicUtils.getSongListForRecentlyPlayed(mContext);
            else
                list = MusicUtils.getSongListForPlaylist(mContext, mPlaylistId);
            MusicUtils.playAll(mContext, list, 0, true);
        }
    }
}
