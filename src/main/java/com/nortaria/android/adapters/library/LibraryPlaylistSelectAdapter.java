/*
 * Lets the user tick playlists in a list whose position 0 is always a fixed create-new-playlist
 * header, with playlists below it. getHeaderViewCnt returning 1 drives getViewType, so the layout,
 * holder choice, binding and click handling all split on the same header/playlist test. Tapping a
 * playlist toggles its selection in the base adapter, and binding reflects that in the checkbox.
 * Tapping the header opens the new-playlist screen through NaviUtils, which needs the context to
 * be a HomeActivity.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.utils.NaviUtils;

public class LibraryPlaylistSelectAdapter extends RecyclerViewAdapterBase<Playlist, RecyclerViewAdapterBase.ViewHolderBase> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PLAYLIST = 1;

    long[] mSongs;

    public LibraryPlaylistSelectAdapter(Context context, long[] songs) {
        super(context);

        mSongs = songs;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolderBase viewHolder, int position) {

        // Header rows fall outside the switch and are not bound, because their layout has no
        // per-item data.
        switch (getViewType(position)) {

            case VIEW_TYPE_PLAYLIST:
                LibraryPlaylistSelectAdapter.ViewHolder holder = (LibraryPlaylistSelectAdapter.ViewHolder) viewHolder;
                Playlist playlist = getItem(position);

                holder.mTitleView.setText(playlist.mPlaylistName);
                // Check state is taken from the base selection on every bind, so a recycled row
                // never keeps a stale tick.
                holder.mCheckBox.setChecked(isSelected(position));

                break;
        }
    }

    @Override
    protected int getHeaderViewCnt() {
        return 1; // "새 플레이리스트 만들기"항목 때문에 하나 무조건 추가
    }

    @Override
    public int getViewType(int position) {

        // With one header, position 0 is the header and position 1 is the first playlist.
        if (position < getHeaderViewCnt()) {
            // header
            return VIEW_TYPE_HEADER;
        } else {
            // playlist
            return VIEW_TYPE_PLAYLIST;
        }

    }

    @Override
    protected int getViewLayout(int viewType) {

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return R.layout.header_playlist_create_new;
        }

        // Every type other than the header uses the playlist row layout.
        return R.layout.list_item_library_playlist_select;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {

        ViewHolderBase holder;

        switch (viewType) {
            case VIEW_TYPE_PLAYLIST:
                holder = new ViewHolder(itemView, this);
                break;
            case VIEW_TYPE_HEADER:
            // Unknown types fall back to the plain header holder, so a holder is always returned.
            default:
                holder = new HeadViewHolderBase(itemView, this);
                break;
        }

        return holder;
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {

        // The view type is decided by position alone, so taps anywhere on a playlist row toggle
        // it, including on the checkbox area.
        if (getViewType(position) == VIEW_TYPE_PLAYLIST) {

            // 아이템 선택/선택해제
            toggleSelection(position);

        } else {

            // 새 플레이리스트 만들기 선택
            HomeActivity activity = (HomeActivity) getContext();
            // The cast above throws if the adapter was built with a context that is not a
            // HomeActivity.
            NaviUtils.showCreateNewPlaylist(activity);
        }

    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final AppCompatCheckBox mCheckBox;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mTitleView = (TextView)view.findViewById(R.id.txtTitle);
            // No click listener is set on the checkbox here; its state changes only through
            // toggleSelection and the rebinding in bindDataAndViewHolder.
            mCheckBox = (AppCompatCheckBox)view.findViewById(R.id.checkbox);
        }
    }
}
