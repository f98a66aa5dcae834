/*
 * Shows the contents of a folder browser as one mixed list. Each item's view type is decided by
 * its runtime class: Folder, FolderTreeItem, Song, ListHeader, or anything else as the subfolder
 * header. setFolderTree clears the selection and rebuilds the list from the tree, with subfolders
 * first and then songs. Only song rows can be selected, which lets getSelectedSongIds cast every
 * selected item to Song. Binding a song row that is now playing records its position, and
 * updatePlayIcon and updateItemPlayState use that position to refresh the row's play animation. In
 * mode 0 there is an extra header row when the tree has a parent, and deleting a selection also
 * prunes those songs from the tree.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.folder.FolderTreeItem;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.ListHeader;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class LibraryFolderAdapter extends RecyclerViewAdapterBase<BaseRecyclerViewItemModel, RecyclerViewAdapterBase.ViewHolderBase> {

    /**
     * Row type constants returned by getViewType. VIEW_TYPE_SUBFOLDER_HEADER is the fallback for
     * any item that matches none of the other classes.
     */
    public static final int VIEW_TYPE_FOLDER = 0;
    public static final int VIEW_TYPE_SUBTITLE = 1;
    public static final int VIEW_TYPE_TREE = 2;
    public static final int VIEW_TYPE_SONG = 3;
    public static final int VIEW_TYPE_SUBFOLDER_HEADER = 4;

    /**
     * Mode 0 turns on the header row and the pruning of the tree on delete; this class does not
     * interpret any other value.
     */
    private int mMode;
    private FolderTreeItem mFolderTree;
    /**
     * Adapter position of the row last seen playing; -1 means none has been recorded yet.
     */
    private int mCurrentSongPosition = -1;

    public LibraryFolderAdapter(Context context) {
        super(context);
    }

    /**
     * Only stores the value; it neither rebuilds the list nor notifies the view.
     */
    public void setMode(int mMode) {
        this.mMode = mMode;
    }

    /**
     * Selections are cleared first because the selected positions refer to the rows being
     * replaced.
     */
    public void setFolderTree(FolderTreeItem treeFolderItem) {
        clearSelections(true);
        this.mFolderTree = treeFolderItem;
        // Rebuilding reads mFolderTree straight away, so passing null throws NullPointerException.
        addSubDirAndSongs();
    }

    public FolderTreeItem getFolderTree() {
        return mFolderTree;
    }

    private void addSubDirAndSongs() {
        // Empties the list and resets it before adding items, so all subfolders always come before
        // all songs. For example, 2 subfolders and 3 songs fill items 0–1 with folders and 2–4
        // with songs.
        clearAll();
        init();
        for (int i = 0; i < mFolderTree.getSubFolders().size(); i++) {
            add(mFolderTree.getSubFolders().get(i));
        }

        for (int i = 0; i < mFolderTree.getSongs().size(); i++) {
            add(mFolderTree.getSongs().get(i));
        }
    }

    @Override
    protected boolean isItemSelectable(int position) {
        // Only songs can be selected, which keeps the Song casts in getSelectedSongIds and
        // removeSelectedItems valid.
        return getViewType(position) == VIEW_TYPE_SONG ? true : false;
    }

    @Override
    protected int getHeaderViewCnt() {
        // Returns 1 only in mode 0 with a tree that has a parent folder. The root folder, a
        // missing tree or any other mode gives 0.
        return (mMode == 0 && mFolderTree != null && mFolderTree.hasParentFolder()) ? 1 : 0;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolderBase holder, int position) {

        if (getViewType(position) == VIEW_TYPE_FOLDER) {

            final Folder folder = (Folder) getItem(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTitleView.setText(folder.getFolder().getName());
            // Subtitle is the parent path followed by "/, " and the plural song count, for example
            // a parent "/music" with 12 songs gives "/music/, " and then the plural text for 12.
            viewHolder.mSubTitleView.setText(folder.getFolder().getParent() + "/, " + getContext().getResources().getQuantityString(R.plurals.Nsongs,
                    folder.getCount(), folder.getCount()));

        } else if (getViewType(position) == VIEW_TYPE_TREE) {

            final FolderTreeItem folderTree = (FolderTreeItem) getItem(position);

            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTitleView.setText(folderTree.getName());

            String folderNum = getContext().getResources().getQuantityString(//
                    R.plurals.NSubdirectory, folderTree.getSubFolders().size(), folderTree.getSubFolders().size());
            String songNum = getContext().getResources().getQuantityString(//
                    R.plurals.Nsongs, folderTree.getSongs().size(), folderTree.getSongs().size());

            // The subfolder count is shown only when there is at least one subfolder; otherwise
            // the subtitle is just the song count.
            if (folderTree.getSubFolders().size() > 0)
                viewHolder.mSubTitleView.setText(folderNum + " / " + songNum);
            else
                viewHolder.mSubTitleView.setText(songNum);

        } else if (getViewType(position) == VIEW_TYPE_SONG) {

            SongViewHolder itemHolder = (SongViewHolder) holder;
            final Song song = (Song) getItem(position);

            itemHolder.mTitleView.setText(song.mSongName);
            itemHolder.mSubTitleView.setText(song.mArtistName);
            itemHolder.mDurationView.setText(MusicUtils.makeTimeString(getContext(), song.getSeconds()));
            // The song id goes in the first slot with -1 in the second, the reverse of the album
            // grid.
            ArtworkLoader.getInstance().load(
                    song.mSongId, -1,
                    ArtworkLoader.ArtworkSize.SMALL, false, false, 50L, itemHolder.mImageView1);

            // Binding the playing song also stores its position, so a later updatePlayIcon can
            // first refresh this row to clear its icon.
            if (song.mSongId == MusicUtils.getCurrentAudioId()) {
                setCurrentSongPosition(position);
                itemHolder.mImageView2.setVisibility(View.VISIBLE);
                itemHolder.mImageView2.setBackgroundResource(R.drawable.ic_current_playing);
                // The cast assumes ic_current_playing is a frame animation. The animation runs
                // only while playback is active, so a paused song shows a still frame.
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) itemHolder.mImageView2.getBackground();
                if (MusicUtils.isPlaying()) {
                    frameAnimation.start();
                } else {
                    frameAnimation.stop();
                }
            } else {
                // Clears both visibility and background so a recycled holder does not keep the
                // animation from an earlier song.
                itemHolder.mImageView2.setVisibility(View.GONE);
                itemHolder.mImageView2.setBackgroundResource(0);
            }

        } else if (getViewType(position) == VIEW_TYPE_SUBTITLE) {

            ListHeader item = (ListHeader) getItem(position);
            LabelViewHolder holderLabel = (LabelViewHolder) holder;
            holderLabel.txtLabel1.setText(item.getTitle());

        } else if (getViewType(position) == VIEW_TYPE_SUBFOLDER_HEADER) {
        }
    }

    @Override
    public int getViewType(int position) {
        // Checks run in a fixed order and the first class that matches wins. Anything unmatched,
        // including a null item, becomes VIEW_TYPE_SUBFOLDER_HEADER.
        return getItem(position) instanceof Folder ? VIEW_TYPE_FOLDER :
                getItem(position) instanceof FolderTreeItem ? VIEW_TYPE_TREE :
                        getItem(position) instanceof Song ? VIEW_TYPE_SONG :
                                getItem(position) instanceof ListHeader ? VIEW_TYPE_SUBTITLE : VIEW_TYPE_SUBFOLDER_HEADER;
    }

    @Override
    protected int getViewLayout(int viewType) {

        // Folder and tree rows share one layout. VIEW_TYPE_SUBTITLE is not named and falls through
        // to list_item_label.
        return viewType == VIEW_TYPE_SUBFOLDER_HEADER ? R.layout.header_folder_tree :
                (viewType == VIEW_TYPE_FOLDER || viewType == VIEW_TYPE_TREE) ? R.layout.list_item_library_folder :
                        viewType == VIEW_TYPE_SONG ? R.layout.list_item_library_songs_submenu :
                                R.layout.list_item_label;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View v) {
        ViewHolderBase holder;
        // Must match getViewLayout: folder and tree share ViewHolder, and the default case serves
        // the subtitle label.
        switch (viewType) {

            case VIEW_TYPE_FOLDER:
                holder = new ViewHolder(v, this);
                break;

            case VIEW_TYPE_TREE:
                holder = new ViewHolder(v, this);
                break;

            case VIEW_TYPE_SONG:
                holder = new SongViewHolder(v, this);
                break;

            case VIEW_TYPE_SUBFOLDER_HEADER:
                holder = new SubDirViewHolder(v, this);
                break;

            default:
                holder = new LabelViewHolderNoBackground(v, this);
                break;
        }
        return holder;
    }

    @Override
    protected void onItemClick(View view, final int position, boolean longClick) {
    }

    @Override
    public void removeSelectedItems() {
        // Song ids are read from the current selection before the base call removes the rows. Each
        // id removes only the first matching song in the tree, so the tree stays in step with the
        // list if setFolderTree is called again with it.
        if (mMode == 0) {
            long[] songs = getSelectedSongIds();
            for (int i = 0; i < songs.length; i++) {
                for (int j = 0; j < mFolderTree.getSongs().size(); j++) {
                    if (mFolderTree.getSongs().get(j).mSongId == songs[i]) {
                        mFolderTree.getSongs().remove(j);
                        break;
                    }
                }
            }
        }
        // The base removal runs in every mode; only the tree pruning above depends on mode 0.
        super.removeSelectedItems();
    }

    /**
     * Holder for song rows. mImageView1 holds the artwork and mImageView2 the now-playing
     * animation.
     */
    public static class SongViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageView mImageView1;
        public final ImageView mImageView2;
        public final ImageButton mImageButton;

        public SongViewHolder(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);
            mTitleView = (TextView) v.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView) v.findViewById(R.id.txtSubtitle);
            mDurationView = (TextView) v.findViewById(R.id.txtDuration);
            mImageView1 = (ImageView) v.findViewById(R.id.picView);
            mImageView2 = (ImageView) v.findViewById(R.id.picView3);
            mImageButton = (ImageButton) v.findViewById(R.id.btnSubmenu);
            mImageButton.setOnClickListener(this);
        }
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final ImageView mPicView;
        public final ImageButton mImageButton;

        public ViewHolder(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);
            mPicView = (ImageView) v.findViewById(R.id.picView);
            mTitleView = (TextView) v.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView) v.findViewById(R.id.txtSubtitle);
            mImageButton = (ImageButton) v.findViewById(R.id.btnSubmenu);
            mSubTitleView.setVisibility(View.VISIBLE);
            mImageButton.setVisibility(View.VISIBLE);

            // The folder icon is set once at creation, since folder and tree rows always show the
            // same icon.
            mPicView.setImageResource(R.drawable.ic_folder_open_white_48dp);
            mImageButton.setOnClickListener(this);
        }
    }

    /**
     * Holder for the subfolder-header row. Both of its groups, parent directory and shuffle, send
     * taps to the adapter's click handling.
     */
    public static class SubDirViewHolder extends ViewHolderBase {

        public final LinearLayout mViewGroupParentDir;
        public final LinearLayout mViewGroupShuffle;

        public SubDirViewHolder(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);
            mViewGroupParentDir = (LinearLayout) v.findViewById(R.id.viewGroupParentDir);
            mViewGroupShuffle = (LinearLayout) v.findViewById(R.id.viewGroupShuffle);
            mViewGroupParentDir.setOnClickListener(this);
            mViewGroupShuffle.setOnClickListener(this);
        }
    }

    public void setCurrentSongPosition(int position) {
        mCurrentSongPosition = position;
    }

    /**
     * Searches from the first row after the header. It returns the adapter position of the first
     * song with this id, or -1 when no song matches.
     */
    public int getSongPosition(long id) {
        for (int i = getHeaderViewCnt(); i < getItemCount(); i++) {
            if (getViewType(i) == VIEW_TYPE_SONG) {
                Song song = (Song) getItem(i);
                if (song.mSongId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same search for the currently playing id, but it returns 0 instead of -1 when that song is
     * not in the list.
     */
    private int getItemPositionBySong() {
        long trackId = MusicUtils.getCurrentAudioId();
        for (int i = getHeaderViewCnt(); i < getItemCount(); i++) {
            if (getViewType(i) == VIEW_TYPE_SONG) {
                Song song = (Song) getItem(i);
                if (song.mSongId == trackId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The old row is refreshed first so its binding hides the icon, then the new row is found and
     * refreshed. If playback moves from row 5 to row 7, both rows are rebound. When the song is
     * absent the new position is 0, so row 0 is rebound.
     */
    public void updatePlayIcon() {

        if (mCurrentSongPosition >= 0)
            notifyItemChanged(mCurrentSongPosition);

        mCurrentSongPosition = getItemPositionBySong();

        notifyItemChanged(mCurrentSongPosition);
    }

    public void updateItemPlayState() {
        // Rebinds only the stored row, restarting or stopping its animation after a play or pause
        // without searching for the song again.
        notifyItemChanged(mCurrentSongPosition);
    }

    public long[] getSelectedSongIds() {
        // Every selected position is a song because isItemSelectable allows nothing else, so the
        // cast below holds.
        long[] list = new long[getSelectedItems().size()];
        for (int i = 0; i < getSelectedItems().size(); i++) {
            int position = getSelectedItems().get(i);
            Song song = (Song) getItem(position);
            list[i] = song.mSongId;
        }
        return list;
    }

    /**
     * Label holder that ignores the theme it is given and always applies CUSTOM.
     */
    private static class LabelViewHolderNoBackground extends LabelViewHolder {

        public LabelViewHolderNoBackground(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);
        }

        @Override
        public void setTheme(RecyclerViewFragmentBase.Theme theme) {
            super.setTheme(RecyclerViewFragmentBase.Theme.CUSTOM);
        }
    }

}
