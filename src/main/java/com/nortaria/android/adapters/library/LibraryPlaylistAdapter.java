/*
 * Shows playlists as grid cells with the name, song count, total duration and artwork sized to one
 * column. The submenu popup can rename a playlist, which updates the cell in place, or delete it,
 * which removes the cell. The play button starts playback, and the negative ids -4, -1 and -5 go
 * to the favourites, last-added and recently-played players in MusicUtils. Tapping the cell opens
 * either the system or the user playlist song fragment, depending on CommonUtils.isSystemPlaylist.
 * removePlaylistById lets callers drop entries by id from outside the adapter.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuPlaylist;
import com.nortaria.android.fragment.library.playlist.FragmentLibrarySystemPlaylistSongs;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryUserPlaylistSongs;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;

public class LibraryPlaylistAdapter extends RecyclerViewAdapterBase<Playlist, LibraryPlaylistAdapter.ViewHolder> {

    /**
     * Cell size is recomputed on every bind from the current screen width, so it follows width
     * changes such as rotation instead of being fixed at construction.
     */
    private int mWidth;
    private int mHeight;

    public LibraryPlaylistAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder viewHolder, int position) {

        // Cell 사이즈 구하기
        int cellCnt = UIUtils.getIntegerResValue(getContext(), R.integer.content_layout_column_cnt_playlist);
        int cellSpacing = UIUtils.getDimensPixel(getContext(), R.dimen.list_cell_spacing);
        // Spacing is counted cellCnt + 1 times: both outer edges plus each gap between columns.
        // For example, a 1080px screen with 16px spacing and 2 columns gives (1080 - 48) / 2 =
        // 516px wide and 258px tall.
        mWidth = (UIUtils.getScreenWidth(getContext()) - (cellSpacing * (cellCnt + 1))) / cellCnt;
        mHeight = mWidth / 2;

        final Playlist playlist = getItem(position);

        viewHolder.mTitleView.setText(playlist.mPlaylistName);

        // The subtitle combines the pluralised song count with the formatted total duration,
        // separated by a comma.
        viewHolder.mSubTitleView.setText(
                getContext().getResources().getQuantityString(R.plurals.Nsongs, playlist.mSongCnt, playlist.mSongCnt)
                + ", "
                + MusicUtils.makeTimeString(getContext(), playlist.mDuration));

        // The layout params are set before loading so that the recycled view matches the size
        // requested from the loader.
        viewHolder.mImgArtwork.getLayoutParams().width = mWidth;
        viewHolder.mImgArtwork.getLayoutParams().height = mHeight;
        MusicGroupArtworkLoader.getInstance()
                .load(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, playlist.mPlaylistId, viewHolder.mImgArtwork, mWidth, mHeight, false);

    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_playlist;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {

        final Playlist playlist = getItem(position);

        if (v.getId() == R.id.btnSubmenu) {

            PopupmenuPlaylist popupmenuPlaylist = new PopupmenuPlaylist(getContext(), v,
                    playlist.mPlaylistId, playlist.mPlaylistName, new PopupmenuPlaylist.OnPlaylistChangeListener() {

                @Override
                public void onRenamed(String newName) {
                    // The shared Playlist object is changed in place, and notifyItemChanged
                    // rebinds only this cell with the new name.
                    playlist.mPlaylistName = newName;
                    notifyItemChanged(position);
                }

                @Override
                public void onDeleted() {
                    // Deletion removes by object, unlike the rename callback, which uses the
                    // captured position.
                    remove(playlist);
                }
            });

            popupmenuPlaylist.show();

        } else if (v.getId() == R.id.btnPlay) {

            // Only these three ids have their own play routines; any other id, including other
            // system playlists, goes through playPlaylist by id.
            if (playlist.mPlaylistId == -4L)
                MusicUtils.playFavorites(getContext());
            else if (playlist.mPlaylistId == -1L)
                MusicUtils.playLastAdded(getContext(), false);
            else if (playlist.mPlaylistId == -5L)
                MusicUtils.playRecentlyPlayed(getContext());
            else
                MusicUtils.playPlaylist(getContext(), playlist.mPlaylistId);

            // Analytics
            CommonUtils.setLogEvent(getContext(), "playlist", "list>play button", null);

        } else {
            // 플레이리스트 곡 리스트 화면으로 이동
            if (CommonUtils.isSystemPlaylist(playlist.mPlaylistId)) // 기본
                ((HomeActivity)getContext()).addContentFragment(FragmentLibrarySystemPlaylistSongs.newInstance(playlist), "library_playlist_system_songs");
            else  // 사용자 생성
                ((HomeActivity)getContext()).addContentFragment(FragmentLibraryUserPlaylistSongs.newInstance(playlist), "library_playlist_user_songs");
        }

    }

    /**
     * The loop walks the raw item list, which has no headers, so i is offset by the header count
     * to get the adapter position that remove(int) expects.
     */
    public void removePlaylistById(long playlistId) {
        ArrayList<Playlist> playlists = getItems();

        for (int i=0; i< playlists.size(); i++) {
            if (playlists.get(i).mPlaylistId == playlistId) {
                remove(getHeaderViewCnt() + i); // 해더뷰 포함
            }
        }
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageButton mImageButton;
        public final ImageView mImgArtwork;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mTitleView = (TextView)view.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView)view.findViewById(R.id.txtSubtitle);
            mDurationView = (TextView)view.findViewById(R.id.txtDuration);
            mImageButton = (ImageButton)view.findViewById(R.id.btnSubmenu);
            mImgArtwork = (ImageView)view.findViewById(R.id.artwork);
            // The button is made visible and given the holder as its listener, which is how the
            // btnSubmenu branch of onItemClick is reached.
            mImageButton.setVisibility(View.VISIBLE);

            mImageButton.setOnClickListener(this);
        }

    }

}
