/*
 * Shows the play queue as rows with the title, artist, duration and small artwork. The row whose
 * song id matches MusicUtils.getCurrentAudioId shows a frame animation that runs only while
 * playback is on. mCurrentSongPosition records that row and is adjusted by remove, swipe dismiss
 * and drag moves. Dismissal and moves are also applied to the player's queue through MusicUtils,
 * so the list and the queue keep the same order. updatePlayIcon and updateItemPlayState rebind the
 * affected rows when the current track or the play state changes.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuQueue;
import com.nortaria.android.models.Song;

public class LibraryQueueAdapter extends RecyclerViewAdapterBase<Song, LibraryQueueAdapter.ViewHolder> {

    /**
     * -1 means no current row is known. The value is set as a side effect of binding the playing
     * row, by updatePlayIcon, and by drag moves.
     */
    int mCurrentSongPosition = -1; //현재 재생 중인 곡

    public LibraryQueueAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(LibraryQueueAdapter.ViewHolder viewHolder, int position) {

        // Header positions carry no Song, so binding stops here.
        if (position < getHeaderViewCnt())
            return;

        ViewHolder holder = viewHolder;
        Song song = getItem(position);

        holder.mTitleView.setText(song.mSongName);
        holder.mSubTitleView.setText(song.mArtistName);
        holder.mDurationView.setText(MusicUtils.makeTimeString(getContext(), song.getSeconds()));

        ArtworkLoader.getInstance()
                .load(song.mSongId, -1, ArtworkLoader.ArtworkSize.SMALL, false, false, 50, holder.mImageView1);

        if (song.mSongId == MusicUtils.getCurrentAudioId()) { // 현재 재생 아이템

            // Binding the playing row records its position, so the field follows whichever
            // matching row was bound last.
            setCurrentSongPosition(position);

            holder.mImageView2.setVisibility(View.VISIBLE);
            holder.mImageView2.setBackgroundResource(R.drawable.ic_current_playing);
            // The background is set just before it is read, and the cast requires
            // ic_current_playing to be an AnimationDrawable. The animation is started or stopped
            // to match isPlaying on every bind.
            AnimationDrawable frameAnimation = (AnimationDrawable) holder.mImageView2.getBackground();
            if (MusicUtils.isPlaying())
                frameAnimation.start();
            else
                frameAnimation.stop();

        } else {
            holder.mImageView2.setVisibility(View.GONE);
            // The background is cleared so a recycled row that once showed the playing animation
            // does not keep it.
            holder.mImageView2.setBackgroundResource(0);
        }

    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_songs_drag_submenu;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {

        if (v.getId() == R.id.btnSubmenu) {

            Song song = getItem(position);

            PopupmenuQueue popupmenuQueue = new PopupmenuQueue(getContext(), v,
                    song.mSongId, song.mSongName, song.mArtistName, new PopupmenuQueue.OnSongDeleteListener() {

                @Override
                public void onDeleted() {
                    remove(position);
                }
            });

            popupmenuQueue.show();

        } else {

            // The adapter position is passed directly as the player's queue index, the same
            // convention onItemMove uses.
            MusicUtils.setQueuePosition(position);

            ((HomeActivity)getContext()).hideRightMenu();
        }

    }

    @Override
    public void remove(int position) {
        super.remove(position);

        // If the removed row was the playing one, the tracked position is cleared so later rebinds
        // do not target a different song.
        if (position == mCurrentSongPosition) {
            setCurrentSongPosition(-1);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // The song must be read before super.onItemDismiss removes it from the list; its id is
        // then removed from the player's queue.
        Song song = getItem(position);
        MusicUtils.removeTrack(song.mSongId);

        if (position == mCurrentSongPosition) {
            setCurrentSongPosition(-1);
        }

        super.onItemDismiss(position);

    }

    @Override
    public boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder) {
        // A count of 1 or less disables swiping, so the last queue entry cannot be swiped away.
        return getItemCount() > 1; //1개 이하면 스와이프 안되도록
    }

    @Override
    public boolean isItemDragEnabled(RecyclerView.ViewHolder viewHolder) {
        // Dragging is also disabled at a count of 1 or less, where there is nothing to reorder.
        return getItemCount() > 1; //1개 이하면 드래그 안되도록
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the dragged row's own position is followed; if the playing row itself is moved, its
        // tracked position moves with it.
        if (fromPosition == mCurrentSongPosition) {
            mCurrentSongPosition = toPosition;
        }
        // The player queue is reordered before the adapter list, so both apply the same from/to
        // move.
        MusicUtils.moveQueueItem(fromPosition, toPosition);
        return super.onItemMove(fromPosition, toPosition);
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageView mImageView1;
        public final ImageView mImageView2; // 재생 애니메이션
        public final ImageButton mImageButton;
        public final ImageView mImageViewDragHandle;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            mTitleView = (TextView) view.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
            mDurationView = (TextView) view.findViewById(R.id.txtDuration);
            mImageView1 = (ImageView) view.findViewById(R.id.picView);
            mImageView2 = (ImageView) view.findViewById(R.id.picView3);
            mImageButton = (ImageButton) view.findViewById(R.id.btnSubmenu);
            mImageViewDragHandle = (ImageView) view.findViewById(R.id.edit_track_list_item_handle);

            mImageButton.setOnClickListener(this);
            setDragHandlerView(mImageViewDragHandle); // 핸들정보를 넣으면 핸들 밖 터치 시 드래그가 안되도록 함
        }

    }

    public int getCurrentSongPosition() {
        return mCurrentSongPosition;
    }

    public void setCurrentSongPosition(int currentSongPosition) {
        mCurrentSongPosition = currentSongPosition;
    }

    /**
     * Rebinds the previous playing row so it drops its indicator, then records and rebinds the new
     * one. For example, moving from 3 to 5 rebinds rows 3 and 5. When the old value is -1, only
     * the new row is rebound.
     */
    public void updatePlayIcon(int nowPosition) {

        if (getCurrentSongPosition() >= 0)
            notifyItemChanged(mCurrentSongPosition); // update previous music

        mCurrentSongPosition = nowPosition; // save new position
        notifyItemChanged(mCurrentSongPosition);
    }

    public void updateItemPlayState() {
        // Rebinds only the playing row, so its animation starts or stops to match the current play
        // state.
        notifyItemChanged(mCurrentSongPosition); // current position
    }
}
