/*
 * Shows the songs of a user playlist below header rows, and lets the user reorder and remove them,
 * writing each change to the MediaStore playlist. Adapter positions include the headers, so each
 * step that touches the playlist or the play queue subtracts getHeaderViewCnt(). Binding marks the
 * row of the track now playing and records its position in mCurrentSongPosition, and dismiss and
 * move keep that position in step. Header rows come from the base adapter; only song rows use the
 * local ViewHolder, and only those can be swiped or dragged.
 */
package com.nortaria.android.adapters.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseLibrarySongsAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.models.Song;

public class LibraryUserPlaylistSongsAdapter extends BaseLibrarySongsAdapter {

    Playlist mPlaylist;

    public LibraryUserPlaylistSongsAdapter(final Context context, Playlist playlist) {
        super(context);
        mPlaylist = playlist;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolderBase holder, final int position) {

        // Positions below the header count are header rows, which the base adapter binds.
        if (position >= getHeaderViewCnt()) {
            ViewHolder itemHolder = (ViewHolder) holder;

            Song song = getItem(position);
            itemHolder.mTitleView.setText(song.mSongName);
            itemHolder.mSubTitleView.setText(song.mArtistName);
            itemHolder.mDurationView.setText(MusicUtils.makeTimeString(getContext(), song.getSeconds()));
            ArtworkLoader.getInstance().load(song.mSongId, -1, ArtworkLoader.ArtworkSize.SMALL, false, false, 50, itemHolder.mImageView1);

            // The current track's row shows an indicator that animates only while playback is on.
            // Its position is stored so that later moves and dismisses can track it.
            if(song.mSongId == MusicUtils.getCurrentAudioId()){
                setCurrentSongPosition(position);
                itemHolder.mImageView2.setVisibility(View.VISIBLE);
                itemHolder.mImageView2.setBackgroundResource(R.drawable.ic_current_playing);
                // The background comes from the indicator resource set just above and is cast to
                // AnimationDrawable, so that resource has to be a frame animation.
                AnimationDrawable frameAnimation = (AnimationDrawable) itemHolder.mImageView2.getBackground();

                if (MusicUtils.isPlaying()) {
                    frameAnimation.start();
                } else {
                    frameAnimation.stop();
                }
            }else{
                itemHolder.mImageView2.setVisibility(View.GONE);
                // Clearing the background as well as hiding the view stops a recycled row from
                // keeping the indicator of the song it showed before.
                itemHolder.mImageView2.setBackgroundResource(0);
            }

        } else {
            super.bindDataAndViewHolder(holder,position);
        }
    }

    @Override
    protected int getViewLayout(int viewType) {
        // Any type but a song row and the cover flow header gets the play/shuffle header.
        int layout;
        if(viewType == SONG_VIEW_TYPE)
            layout = R.layout.list_item_library_songs_drag_submenu;
        else if(viewType == HEADER_VIEW_COVER_FLOW_TYPE)
            layout = R.layout.header_coverflow;
        else
            layout = R.layout.header_play_shuffle;

        return layout;
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {
        if (v.getId() == R.id.btnSubmenu) {
            final Song song = getItem(position);
            PopupmenuSong popupmenu = new PopupmenuSong(getContext(), v, mPlaylist, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    remove(position);
                }
            });
            popupmenu.show();
        } else {


            // A song row plays the whole list from that song: with one header, the row at position
            // 3 starts at index 2. A header tap calls the variant with the extra true flag, and
            // only when at least one song follows the headers. In every case the screen is then
            // closed.
            if (getViewType(position) == SONG_VIEW_TYPE) {
                MusicUtils.playAll(getContext(), getSongIdList(), position - getHeaderViewCnt());
            } else if(getItemCount() > getHeaderViewCnt()){
                MusicUtils.playAll(getContext(), getSongIdList(), position - getHeaderViewCnt(), true);
            }
            ((Activity) getContext()).onBackPressed();
        }
    }

    @Override
    public boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder) {
        // Only song rows can be swiped or dragged, so the headers stay fixed at the top.
        return viewHolder instanceof ViewHolder;
    }

    @Override
    public boolean isItemDragEnabled(RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof ViewHolder;
    }

    @Override
    public void onItemDismiss(final int position) {
        Song song = getItem(position);

        // The song leaves the stored playlist before its row is removed from the adapter.
        MusicUtils.removeFromPlaylist(getContext(), song.mSongId, mPlaylist.mPlaylistId);

        // Dismissing the playing row sets the stored position to -1.
        if(position == mCurrentSongPosition)
            setCurrentSongPosition(-1);

        super.onItemDismiss(position);

        // With a cover flow header, the header at position 0 is refreshed while songs remain; once
        // the last song is gone, the whole list is cleared.
        if(useCoverFlowView()) {
            if(getItemCount() > getHeaderViewCnt())
                notifyItemChanged(0);
            else
                clearAll();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        if(fromPosition == mCurrentSongPosition)
            setCurrentSongPosition(toPosition);

        // Playlist member indexes leave out the headers: with one header, moving from position 3
        // to 5 moves member 2 to member 4. The position update above runs first, so the playing
        // indicator follows the moved row.
        MediaStore.Audio.Playlists.Members.moveItem(getContext().getContentResolver(),
                mPlaylist.mPlaylistId,
                fromPosition - getHeaderViewCnt(),
                toPosition-getHeaderViewCnt());

        boolean result = super.onItemMove(fromPosition, toPosition);

        // Refreshes the cover flow header after the move, as long as songs remain.
        if(useCoverFlowView() && getItemCount() > getHeaderViewCnt()) {
            notifyItemChanged(0);
        }

        return result;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup viewGroup, int viewType, View viewLayout) {
        // Songs use the local holder with its drag handle; every other type is built by the base
        // adapter.
        if(viewType == SONG_VIEW_TYPE)
            return new ViewHolder(viewLayout, this);
        else
            return super.getViewHolder(viewGroup, viewType, viewLayout);
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageView mImageView1;
        public final ImageView mImageView2;
        public final ImageButton mImageButton;
        public final ImageView mImageViewDragHandle;


        public ViewHolder(final View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            this.mTitleView = (TextView) view.findViewById(R.id.txtTitle);
            this.mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
            this.mDurationView = (TextView) view.findViewById(R.id.txtDuration);
            this.mImageView1 = (ImageView) view.findViewById(R.id.picView);
            this.mImageView2 = (ImageView) view.findViewById(R.id.picView3);
            this.mImageButton = (ImageButton) view.findViewById(R.id.btnSubmenu);
            this.mImageViewDragHandle = (ImageView) view.findViewById(R.id.edit_track_list_item_handle);

            mImageButton.setOnClickListener(this);

            // Registers the handle view with the base holder as the view to drag by.
            setDragHandlerView(mImageViewDragHandle);
        }
    }

}
