/*
 * Shows the folder context menu and applies its items to the songs found in one folder. It is
 * built either from a FragmentBase or from a plain Context, and getContext resolves whichever was
 * supplied. The caller opens it with show, because no click listener is bound to the anchor. The
 * artwork item is passed on to the listener rather than handled here.
 */
package com.nortaria.android.controller.popupmenu;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.utils.NaviUtils;

import java.io.File;

public class PopupmenuFolder {
    private FragmentBase mFragment;
    private Context mContext;
    private View mAnchor;
    private OnMenuClickListener mListener;
    private File mFolder;

    public PopupmenuFolder(FragmentBase fragmentBase, View anchor, File folder, OnMenuClickListener listener) {
        mFragment = fragmentBase;
        mAnchor = anchor;
        mFolder = folder;
        mListener = listener;
    }

    /**
     * For a folder list that is no FragmentBase: the menu works on the given context.
     */
    public PopupmenuFolder(Context context, View anchor, File folder, OnMenuClickListener listener) {
        mContext = context;
        mAnchor = anchor;
        mFolder = folder;
        mListener = listener;
    }

    private Context getContext() {
        // Only one of mFragment and mContext is set, depending on the constructor. With a
        // fragment, the context is read at call time, so it is null if the fragment is detached.
        return mFragment != null ? mFragment.getContext() : mContext;
    }

    public void show() {
        PopupMenu popupMenu = new PopupMenu(getContext(), mAnchor);
        popupMenu.inflate(R.menu.popup_menu_folder);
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
        if (item.getItemId() == R.id.menu_music_play) {
            // Each branch reads the folder's song ids itself at click time; the queue item adds
            // them through addToCurrentPlaylist.
            MusicUtils.playAll(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder), 0, false);
        } else if (item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder), 0, true);
        } else if (item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToCurrentPlaylist(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder));
        } else if (item.getItemId() == R.id.menu_music_playlist_add) {
            // The context must be a HomeActivity for this cast to succeed.
            NaviUtils.showPlaylistList((HomeActivity) getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder));
        } else if (item.getItemId() == R.id.menu_music_folder_rename) {
            // Rename receives the fragment's activity, not its context, when a fragment was given.
            NaviUtils.showFolderRenameFragment(mFragment != null ? mFragment.getActivity() : mContext, mFolder);
        } else if (item.getItemId() == R.id.menu_music_artwork_download) {
            // The folder and the menu id go to the listener, which must be set for this item.
            mListener.onMenuSelected(mFolder, item.getItemId());
        }
    }

    public interface OnMenuClickListener {
        void onMenuSelected(File folder, int menuId);
    }
}
