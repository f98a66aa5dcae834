/*
 * Shows the album context menu on an anchor view and applies the picked item to every song of one
 * album. Tapping the anchor opens the menu, and handleMenu looks up the album's song ids. It then
 * plays them in order or shuffled, queues them, deletes them after confirmation, or opens an
 * artwork search. The image chosen in that search comes back through onSelected and is handed to
 * ArtworkBulkUpdater.
 */
package com.nortaria.android.controller.popupmenu;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuAlbum implements ImageSelectController.OnImageSelectListener {
    private Context mContext;
    private View mAnchor;
    private long mAlbumId;
    private String mAlbumName;
    private OnAlbumDeleteListener mListener;
    private String mArtist;

    public PopupmenuAlbum(Context context, View anchor, String artist, long albumId, String albumName,
                          OnAlbumDeleteListener listener) {
        mContext = context;
        mAnchor = anchor;
        mAlbumId = albumId;
        mAlbumName = albumName;
        mListener = listener;
        mArtist = artist;

        // With a null anchor no click binding is made, so the caller has to open the menu or call
        // handleMenu itself.
        if (anchor != null) {
            anchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show();
                }
            });
        }
    }

    public void show() {
        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(R.menu.popup_menu_album);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenu(item);
                return false;
            }
        });
        popupMenu.show();
    }

    public void handleMenu(final MenuItem item) {
        // Song ids are fetched on every click before the branch is chosen, so the list reflects
        // the album at that moment, even for the artwork item.
        final long[] list = MusicUtils.getSongListForAlbum(mContext, mAlbumId);
        if (item.getItemId() == R.id.menu_music_play) {
            MusicUtils.playAll(mContext, list, 0, false);
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(mContext, list, 0, true);
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToQueue(mContext, list);
        } else if (item.getItemId() == R.id.menu_music_delete) {
            // Nothing is deleted until the user confirms; after that the tracks are deleted, the
            // listener is told, and an album-deleted broadcast goes out.
            CommonUtils.showConfirmDialog(mContext,
                    mContext.getString(R.string.dialog_title_delete, mAlbumName),
                    mContext.getString(R.string.dialog_message_cannot_be_undone),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if (result) {
                                MusicUtils.deleteTracks(mContext, list);
                                if (mListener != null) {
                                    mListener.onDeleted();
                                }

                                BroadcastController.sendAlbumDeleted();
                            }
                        }
                    });
        } else if (item.getItemId() == R.id.menu_music_artwork_download) {
            // mContext must be a HomeActivity or the cast throws; this object is passed in so the
            // chosen image returns to onSelected.
            NaviUtils.showArtworkSearch((HomeActivity) mContext, mArtist, mAlbumName, this);
        }
    }

    @Override
    public void onSelected(String thumbnail, String url) {
        // The full url, not the thumbnail, becomes the album's artwork through updateAlbum.
        ArtworkBulkUpdater.getInstance().updateAlbum(mAlbumId, url);
    }

    public interface OnAlbumDeleteListener {
        void onDeleted();
    }
}
