/*
 * Backs a playlist screen list in which one or two header rows come before the playlist's songs,
 * and keeps the device's MediaStore playlist in step with edits made in the list. When there are
 * more than three items, the first row is a cover-flow carousel; the next header row, or the only
 * header row otherwise, uses the play/shuffle layout. getHeaderViewCnt() drives every conversion
 * between adapter positions and song indices. mCurrentSongPosition tracks the row of the playing
 * track: binding sets it, and remove, dismiss and move update it.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.CoverFlowAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Playlist;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.artwork.ArtworkLoader;
import com.nortaria.android.widget.coverflow.FeatureCoverFlow;

import java.util.ArrayList;

public class LibraryUserPlaylistSongsAdapter_backup extends RecyclerViewAdapterBase<Song, RecyclerViewAdapterBase.ViewHolderBase>{
	public static final int HEADER_VIEW_TYPE = 0;
	public static final int SONG_VIEW_TYPE = 1;
	public static final int HEADER_VIEW_COVER_FLOW_TYPE = 2;

	Playlist mPlaylist;
	CoverFlowAdapter mCoverFlowAdapter;
	/**
	 * Adapter position of the row whose song is playing, or -1 when none is known.
	 */
	int mCurrentSongPosition = -1;

	public LibraryUserPlaylistSongsAdapter_backup(Context context,Playlist playlist) {
		super(context);
		mPlaylist = playlist;
		mCoverFlowAdapter = new CoverFlowAdapter(context);
	}

	protected boolean useCoverFlowView(){
		// Because getHeaderViewCnt() depends on this check, a count of 4 gives two headers with
		// songs from position 2, while a count of 3 gives one header with songs from position 1.
		return (getItemCount() > 3) ? true:false;
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolderBase holder, final int position) {
		// Song rows start after the headers; the item list is indexed by adapter position.
		if (position >= getHeaderViewCnt()){
			ViewHolder itemHolder = (ViewHolder) holder;
			Song song = getItem(position);
			itemHolder.mTitleView.setText(song.mSongName);
			itemHolder.mSubTitleView.setText(song.mArtistName);
			ArtworkLoader.getInstance(getContext())
				.loadArtwork(song.mSongId, -1L, ArtworkLoader.ArtworkSize.SMALL, false, false,50L,itemHolder.mImageView1);
			// Binding the playing song records its position, which is how mCurrentSongPosition is
			// found after a list load.
			if (song.mSongId == MusicUtils.getCurrentAudioId()){
				setCurrentSongPosition(position);
				itemHolder.mImageView2.setVisibility(View.VISIBLE);
				itemHolder.mImageView2.setBackgroundResource(R.drawable.ic_current_playing);
				// The ic_current_playing background is cast to an AnimationDrawable, which runs
				// only while playback is active.
				AnimationDrawable frameAnimation = (AnimationDrawable) itemHolder.mImageView2
						.getBackground();
				if (MusicUtils.isPlaying()){
					frameAnimation.start();
				}else{
					frameAnimation.stop();
				}
			}else{
				itemHolder.mImageView2.setVisibility(View.GONE);
				// Clears the background so a recycled row does not keep the playing animation.
				itemHolder.mImageView2.setBackgroundResource(0);
			}
		}else{
			if (getViewType(position) == HEADER_VIEW_COVER_FLOW_TYPE){
				FeatureCoverFlow mCoverFlow = (FeatureCoverFlow) holder.itemView.findViewById(R.id.coverFlow);
				final TextView txtTitle = (TextView) holder.itemView.findViewById(R.id.txtTitle);
				final TextView txtArtist = (TextView) holder.itemView.findViewById(R.id.txtArtist);

				// The carousel adapter is attached once and then reused; each bind only refreshes
				// its data.
				if(mCoverFlow.getAdapter() == null){
					mCoverFlow.setAdapter(mCoverFlowAdapter);
				}

				ArrayList<Song> songs = getItems();
				ArrayList<Song> filteredList = new ArrayList<Song>(songs.size());
				// Copies just the songs, skipping the header slots, so carousel index 0 is the
				// first song.
				for(int i = getHeaderViewCnt();i<songs.size();i++){
					filteredList.add(songs.get(i));
				}
				mCoverFlowAdapter.setData(filteredList);

				mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Turns the carousel index back into an adapter position; with two
						// headers, carousel item 0 becomes position 2.
						LibraryUserPlaylistSongsAdapter_backup.this.onItemClick(view,position + getHeaderViewCnt(),false);
					}
				});

				mCoverFlow.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
					@Override
					public void onScrolledToPosition(int position) {
						// Updates the header captions to the song the carousel has centred.
						Song song = getItem(position + getHeaderViewCnt());
						txtTitle.setText(song.mSongName);
						txtArtist.setText(song.mArtistName);
					}
					@Override
					public void onScrolling() {
					}
				});

			}
		}
	}

	@Override
	protected int getHeaderViewCnt() {
		if (useCoverFlowView()){
			return 2;
		}else{
			return 1;
		}
	}

	@Override
	protected int getViewType(int position){
		if(useCoverFlowView()){
			if (position == 0){
				return HEADER_VIEW_COVER_FLOW_TYPE;
			}else if (position < getHeaderViewCnt()){
				return HEADER_VIEW_TYPE;
			}else{
				return SONG_VIEW_TYPE;
			}
		}else{
			if (position < getHeaderViewCnt()){
				return HEADER_VIEW_TYPE;
			}else{
				return SONG_VIEW_TYPE;
			}
		}
	}

	@Override
	protected int getViewLayout(int viewType) {
		// Songs use the draggable row with a submenu; the cover-flow header and the play/shuffle
		// header each have their own layout.
		return (viewType == SONG_VIEW_TYPE) ? R.layout.list_item_library_songs_drag_submenu:
			(viewType == HEADER_VIEW_COVER_FLOW_TYPE) ? R.layout.header_coverflow:R.layout.header_play_shuffle;
	}

	@Override
	protected ViewHolderBase getViewHolder(ViewGroup parent,int viewType,View view) {
		return (viewType == SONG_VIEW_TYPE) ? new ViewHolder(view):
			(viewType == HEADER_VIEW_COVER_FLOW_TYPE) ? new CoverFlowViewHolder(view): new HeadViewHolder(view);
	};

	@Override
	protected void onItemClick(View v,final int position, boolean isLongClick){
		// Only the submenu button in a song row reports clicks here, because song rows disable
		// whole-row clicks.
		if (v.getId() == R.id.btnSubmenu){
			final Song song = getItem(position);

			PopupmenuSong popupmenuSong = new PopupmenuSong (getContext(), v, mPlaylist, song.mSongId,song.mSongName,song.mArtistName,
					new PopupmenuSong.OnSongDeleteListener(){
						@Override
						public void onDeleted() {
							// Removes the row at the position captured when the menu opened.
							remove(position);
						}
			});
			popupmenuSong.show();
		}else{
			if (getViewType(position) == SONG_VIEW_TYPE){
				// Plays every song in the playlist, starting at the tapped song's index; with one
				// header, position 3 starts at index 2.
				MusicUtils.playAll(getContext(),getSongIdList(), position - getHeaderViewCnt());
			}else if (getItemCount() > getHeaderViewCnt()){
				// A header tap, when at least one song exists, passes a negative start index and
				// the extra true flag.
				MusicUtils.playAll(getContext(),getSongIdList(), position - getHeaderViewCnt(),true);
			}
		}
	}

	@Override
	public boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder) {
        // Only song rows can be swiped away; header rows are excluded.
        return (viewHolder instanceof ViewHolder);
    }

	@Override
	protected void remove(int position){
		super.remove(position);
		// Forgets the playing row once it is removed.
		if (position == mCurrentSongPosition){
			setCurrentSongPosition(-1);
		}
	}

	@Override
	public void onItemDismiss(int position) {
		Song song = getItem(position);
		// Playlist members are deleted by audio id from the external-storage playlist that matches
		// mPlaylist.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylist.mPlaylistId);

		getContext().getContentResolver().delete(uri,"audio_id=" + song.mSongId, null);

		if (position == mCurrentSongPosition){
			setCurrentSongPosition(-1);
		}
		// The base dismissal comes last, after the song at this position has been read and
		// deleted.
		super.onItemDismiss(position);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		if (fromPosition == mCurrentSongPosition){
			// A dragged playing row carries its tracked position along.
			setCurrentSongPosition(toPosition);
		}
		MediaStore.Audio.Playlists.Members.moveItem(getContext().getContentResolver(),
				mPlaylist.mPlaylistId, fromPosition - getHeaderViewCnt(), toPosition - getHeaderViewCnt());

		return super.onItemMove(fromPosition, toPosition);
	}

	public int getCurrentSongPosition() {
		return mCurrentSongPosition;
	}

	public void setCurrentSongPosition(int position) {
		mCurrentSongPosition = position;
	}

	/**
	 * Redraws the previously playing row, then finds the new one and redraws it.
	 */
	public void updatePlayIcon() {
		if (mCurrentSongPosition >= 0) {
			notifyItemChanged(mCurrentSongPosition);
		}
		mCurrentSongPosition = getItemPositionBySong();
		notifyItemChanged(mCurrentSongPosition);
	}

	public void updateItemPlayState() {
		notifyItemChanged(mCurrentSongPosition);
	}

	public long[] getSongIdList() {
		// The array holds one id per song row, in list order, and excludes the headers.
		long[] list = new long[getItemCount()-getHeaderViewCnt()];
		int index = 0;
		for (int i = getHeaderViewCnt();i<getItemCount();i++) {
			Song song = getItem(i);
			list[index] = song.mSongId;
			index++;
		}
		return list;
	}

	private int getItemPositionBySong() {
		long trackId = MusicUtils.getCurrentAudioId();
		for (int i = getHeaderViewCnt(); i < getItemCount();i++){
			Song song = getItem(i);
			if (song.mSongId == trackId){
				return i;
			}
		}
		// When no song matches the current audio id, position 0, a header row, is returned.
		return 0;
	}

	public class CoverFlowViewHolder extends ViewHolderBase{
		public CoverFlowViewHolder(View view){
			super(view);
		}
		@Override
		protected boolean isItemClickable() {
			return false;
		}
		@Override
	    protected boolean isItemLongClickable() {
	        return false;
	    }
	}

	public class HeadViewHolder extends ViewHolderBase{
		public HeadViewHolder(View view){
			super(view);
		}
	}

	public class ViewHolder extends ViewHolderBase{
		public final TextView mTitleView;
		public final TextView mSubTitleView;
		public final ImageView mImageView1;
		public final ImageView mImageView2;
		public final ImageButton mImageButton;
		public final ImageView mImageViewDragHandle;

		public ViewHolder(final View view){
			super(view);
			mTitleView = (TextView)view.findViewById(R.id.txtTitle);
			mSubTitleView = (TextView)view.findViewById(R.id.txtSubtitle);
			mImageView1 = (ImageView)view.findViewById(R.id.picView);
			mImageView2 = (ImageView)view.findViewById(R.id.picView3);
			mImageButton = (ImageButton)view.findViewById(R.id.btnSubmenu);
			mImageViewDragHandle = (ImageView) view.findViewById(R.id.edit_track_list_item_handle);
			mImageButton.setOnClickListener(this);
			setDragHandlerView(mImageViewDragHandle);
		}

		@Override
		protected boolean isItemClickable() {
			return false;
		}
	}

}
