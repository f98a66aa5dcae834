/*
 * Shows the current play queue as a dark list with drag and drop, loaded by LibraryQueueLoader,
 * and keeps the list in step with playback. Meta and play-state broadcasts update the playing icon
 * and the items' play state in place. A queue-change broadcast reloads the list only while the
 * fragment is not active. Once the content view exists, the fragment registers with
 * MetaDataUpdateController; each successful tag edit then either patches the matching visible row
 * or reloads everything. Whenever it becomes active or a load finishes, the list scrolls to the
 * row whose song id matches MusicUtils' current audio id.
 */
package com.nortaria.android.fragment.library;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryQueueAdapter;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.library.LibraryQueueLoader;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.Song;
import com.nortaria.android.utils.LogUtils;

import java.util.List;

/**
 * Fragment showing the current play queue
 */
public class FragmentQueue extends DataLoaderRecyclerViewFragmentBase<Song> implements MetaDataUpdateController.OnMetaTagUpdateListener {


    @Override
    protected Loader onGetLoader() {
        return new LibraryQueueLoader(getContext());
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryQueueAdapter(getContext());
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    protected boolean allowDragDrop() {
        // Turns on the base class's drag-and-drop handling for this list.
        return true;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        LogUtils.log("onContentViewCreated:queue");
        // From here on, onMetaTagUpdateResult is called with each tag update result.
        MetaDataUpdateController.getInstance().addListener(this);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        LogUtils.log("onBecomeActive:queue");
        // Scrolls when the queue becomes active again, since the playing song may have changed
        // meanwhile.
        scrollToCurrentSong();
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        super.onLoadFinished(loader, data);
        // data.size() is read without a null check, so the loader must deliver a list, even if it
        // is empty.
        LogUtils.log("onLoadFinished:queue:" + data.size());
        // Scrolling again after each load brings the playing song on screen once its row exists.
        scrollToCurrentSong();
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // These are the three actions that onBroadcastReceived below tells apart.
        return new String[]{
                "com.nortaria.android.music.metachanged",
                "com.nortaria.android.music.playstatechanged",
                "com.nortaria.android.music.queuechanged"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle extra) {
        super.onBroadcastReceived(action, extra);
        if (action.equals("com.nortaria.android.music.metachanged")) {
            updateItemPlayingIcon();
        }
        else if (action.equals("com.nortaria.android.music.playstatechanged")) {
            updateItemPlayState();
        }
        else if (action.equals("com.nortaria.android.music.queuechanged")) {
            if (!isActive()) {
                refresh();
            }
        }
    }

    @Override
    public void onMetaTagUpdateResult(LocalMusic music, boolean result) {
        // The isAdded() check keeps the adapter untouched while the fragment is detached; a failed
        // update changes nothing.
        if (isAdded() && result) {
            // Only visible rows are searched. If the song is off screen or absent, -1 comes back
            // and the whole list is reloaded instead of patched.
            int position = getVisibleSongPosition(music.getId());
            if (position >= 0) {
                getAdapter().update(music.getSong(), position, true);
            }
            else {
                refresh();
            }
        }
    }

    private void updateItemPlayingIcon() {
        LibraryQueueAdapter adapter = (LibraryQueueAdapter) getAdapter();
        // The position comes from a full scan of the adapter for the current audio id; 0 also
        // stands for not found.
        adapter.updatePlayIcon(getItemPositionBySong());
    }

    private void updateItemPlayState() {
        LibraryQueueAdapter adapter = (LibraryQueueAdapter) getAdapter();
        adapter.updateItemPlayState();
    }

    private void scrollToCurrentSong() {
        int currentSongPosition = getItemPositionBySong();
        // A position of 0 is never scrolled to, which covers both the first song playing and the
        // not-found result of getItemPositionBySong.
        if (currentSongPosition != 0)
            getRecyclerView().getLayoutManager().scrollToPosition(currentSongPosition);
    }

    /**
     * Compares each Song's mSongId with MusicUtils.getCurrentAudioId() and returns the first
     * match. It returns 0 when there is no adapter or no match. For example, with ids 7, 9, 9 and
     * a current id of 9 it returns 1.
     */
    private int getItemPositionBySong() {
        long trackId = MusicUtils.getCurrentAudioId();
        if (getAdapter() != null) {
            for (int i = 0; i < getAdapter().getItemCount(); i++) {
                if (((Song) getAdapter().getItem(i)).mSongId == trackId) {
                    return i;
                }
            }
            return 0;
        }
        else
            return 0;
    }

    /**
     * Searches only rows around the screen: from the first visible adapter position through
     * getChildCount() more positions, capped at the last item. Example: first visible 10, 6
     * children and 12 items give lastInScreen 16, which is capped to 11, so indexes 10 and 11 are
     * checked.
     */
    protected int getVisibleSongPosition(long trackId) {
        int visibleItemCount = getLayoutManager().getChildCount();
        int firstVisibleItem = -1;

        if (getLayoutManager() instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        }
        else if (getLayoutManager() instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        }
        else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
            // For staggered grids only the first span's first visible position is used as the
            // start.
            int[] increments = ((StaggeredGridLayoutManager) getLayoutManager()).findFirstVisibleItemPositions(null);
            if (increments != null && increments.length > 0)
                firstVisibleItem = increments[0];
        }

        int lastInScreen = firstVisibleItem + visibleItemCount;

        // A value of -1 means no layout manager branch matched or nothing is laid out, so there is
        // nothing to search.
        if (firstVisibleItem >= 0) {
            if (lastInScreen >= getAdapter().getItemCount())
                lastInScreen = getAdapter().getItemCount() - 1;
            for (int itemIndex = firstVisibleItem; itemIndex <= lastInScreen; itemIndex++) {
                if (((Song) getAdapter().getItem(itemIndex)).mSongId == trackId)
                    return itemIndex;
            }
            return -1;
        }
        return -1;

    }

}
