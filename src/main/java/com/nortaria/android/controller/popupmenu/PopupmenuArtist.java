/*
 * Shows the artist context menu and applies the picked item to the songs returned for one artist:
 * play in order, shuffle, add to queue, add to a playlist, or delete after confirmation. The
 * constructor binds the anchor's click to show. show reads the artist's song ids once and shares
 * that array with every item handler.
 */
package com.nortaria.android.controller.popupmenu;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuArtist {
    Context mContext;
    View mAnchor;
    long mArtistId;
    String mArtistName;
    OnArtistDeleteListener mListener;

    public PopupmenuArtist(Context context, View anchor, long artistId, String artistName, OnArtistDeleteListener listener) {
        mContext = context;
        mAnchor = anchor;
        mArtistId = artistId;
        mArtistName = artistName;
        mListener = listener;

        // The anchor is dereferenced without a null check, so it must be non-null here.
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    public void show() {

        // The list is read once when the menu opens and is captured by the listener, so tracks
        // added after that are not covered by the chosen action.
        final long[] list = MusicUtils.getSongListForArtist(mContext, mArtistId);

        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(R.menu.popup_menu_artist);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_music_play) {
                    MusicUtils.playAll(mContext, list, 0, false);
                } else if (item.getItemId() == R.id.menu_music_shuffle) {
                    MusicUtils.playAll(mContext, list, 0, true);
                } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
                    MusicUtils.addToQueue(mContext, list);
                } else if (item.getItemId() == R.id.menu_music_playlist_add) {
                    // mContext must be a HomeActivity, or this cast throws.
                    NaviUtils.showPlaylistList((HomeActivity) mContext, list);
                } else if (item.getItemId() == R.id.menu_music_delete) {
                    CommonUtils.showConfirmDialog(mContext,
                            mContext.getString(R.string.dialog_title_delete, mArtistName),
                            mContext.getString(R.string.dialog_message_cannot_be_undone),
                            new CommonUtils.ConfirmDialogResultListener() {
                                @Override
                                public void onClick(boolean result) {
                                    if (result) {
                                        // On confirmation the tracks are deleted and only the
                                        // listener is told; no broadcast is sent here.
                                        MusicUtils.deleteTracks(mContext, list);
                                        if (mListener != null) {
                                            mListener.onDeleted();
                                        }
                                    }
                                }
                            });
                }
                return false;
            }
        });
        popupMenu.show();
    }

    public interface OnArtistDeleteListener {
        public void onDeleted();
    }
}
