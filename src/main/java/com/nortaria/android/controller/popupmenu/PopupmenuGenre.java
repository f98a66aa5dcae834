/*
 * Shows the genre context menu and applies its items to one genre: play its songs in order or
 * shuffled, queue them, rename the genre, or delete it after confirmation. The song count given at
 * construction decides in show whether the delete item appears. Deletion goes through GenreUtils,
 * which removes the genre's song entries and then the genre itself, after which the listener is
 * told.
 */
package com.nortaria.android.controller.popupmenu;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.models.Genre;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.GenreUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuGenre {
    Context mContext;
    View mAnchor;
    long mGenreId;
    /**
     * The caller passes this count and it is fixed for the life of the object, so a stale count
     * still decides whether delete is offered.
     */
    int mSongCnt;
    String mGenreName;
    OnGenreDeleteListener mListener;

    public PopupmenuGenre(Context context, View anchor, long genreId, String genreName, int songCnt,
                          OnGenreDeleteListener listener) {
        mContext = context;
        mAnchor = anchor;
        mGenreId = genreId;
        mGenreName = genreName;
        mListener = listener;
        mSongCnt = songCnt;

        // With a null anchor no click binding is made.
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
        popupMenu.inflate(R.menu.popup_genre);

        // Only empty genres can be deleted
        if (mSongCnt > 0) {
            // For example, a count of 0 keeps the delete item, while 3 removes it before the menu
            // is shown.
            popupMenu.getMenu().removeItem(R.id.menu_music_delete);
        }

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
        // Song ids are looked up on every click, before the branch is chosen.
        final long[] list = MusicUtils.getSongListForGenre(mContext, mGenreId);
        if (item.getItemId() == R.id.menu_music_play) {
            MusicUtils.playAll(mContext, list, 0, false);
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(mContext, list, 0, true);
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToQueue(mContext, list);
        } else if (item.getItemId() == R.id.menu_music_delete) {
            CommonUtils.showConfirmDialog(mContext,
                    mContext.getString(R.string.dialog_title_delete, mGenreName),
                    mContext.getString(R.string.dialog_message_cannot_be_undone),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if (result) {
                                // Song entries are removed before the genre itself, and the
                                // listener hears of it only after both calls.
                                GenreUtils.removeSongsInGenre(mGenreId);
                                GenreUtils.removeGenre(mGenreId);
                                if (mListener != null) {
                                    mListener.onDeleted();
                                }
                            }

                        }
                    });
        } else if (item.getItemId() == R.id.menu_music_rename) {
            // Rename works on a Genre built from the stored id and name, and the context must be a
            // HomeActivity for the cast.
            NaviUtils.showGenreRenameFragment((HomeActivity) mContext, new Genre(mGenreId, mGenreName));
        }
    }

    public interface OnGenreDeleteListener {
        void onDeleted();
    }
}
