/*
 * Shows Song items as rows in one of two layouts, chosen by comparing mLayoutId with the light
 * submenu layout. The submenu layout shows title, artist, small artwork and a PopupmenuSong whose
 * delete callback removes the song. The other layout shows title, artist and formatted duration.
 * Both layouts mark the song whose id matches the current audio id with an animated indicator that
 * runs only while music plays. Separately, a SparseBooleanArray tracks the selected list positions
 * for multi-select, and getSelectedSongs turns them into song ids.
 */
package com.nortaria.android.music.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Song;

public class SongAdapter extends ArrayAdapter<Song> {

	AnimationDrawable icNowPlaying;
	/**
	 * Keys are list positions; only selected positions are stored, each with the value true, so
	 * size() equals the number selected.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	private final int mLayoutId;

	private static final int VIEW_TYPE_COUNT = 1;

	public SongAdapter(Context context, int layoutId) {
		super(context, 0);
		mLayoutId = layoutId;
		mSelectedItemsIds = new SparseBooleanArray();
		icNowPlaying = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_current_playing);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListCellWrapper cellWrapper;
		View v;
		if (convertView == null) {
			v = LayoutInflater.from(getContext()).inflate(mLayoutId, null);
			cellWrapper = new ListCellWrapper(v);
			v.setTag(cellWrapper);
		} else {
			v = convertView;
			cellWrapper = (ListCellWrapper) v.getTag();
		}
		
		final Song song = getItem(position);
		final TextView tv1, tv2, tv3;
		
		// Layout ids are compared directly, so any other layout takes the label-based branch.
		if (mLayoutId == R.layout.row_music_songs_submenu_light) {

			tv1 = cellWrapper.getTitleView();
			tv1.setText(song.mSongName);

			tv2 = cellWrapper.getSubTitleView();
			tv2.setText(song.mArtistName);
			
			// Loads by song id; the album id is -1.
			ArtworkLoader.getInstance().load(song.mSongId, -1, ArtworkLoader.ArtworkSize.SMALL, false, false, 50, cellWrapper.getPicView());

			if (song.mSongId == MusicUtils.getCurrentAudioId()) {
				cellWrapper.getPicView3().setVisibility(View.VISIBLE);
				// The indicator is set as a background resource and then read back as the
				// AnimationDrawable, so the animation is started or stopped on the drawable the
				// view really holds.
				cellWrapper.getPicView3().setBackgroundResource(R.drawable.ic_current_playing);
				AnimationDrawable frameAnimation = (AnimationDrawable) cellWrapper.getPicView3().getBackground();
				if (MusicUtils.isPlaying())
					frameAnimation.start();
				else 
					frameAnimation.stop();

			} else {
				cellWrapper.getPicView3().setVisibility(View.GONE);
				// Clearing the background with resource 0 keeps a recycled row from still showing
				// the indicator of the song it held before.
				cellWrapper.getPicView3().setBackgroundResource(0);
			}

			// Submenu
			new PopupmenuSong(getContext(), cellWrapper.getSubmenuButton(), null, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
				@Override
				public void onDeleted() {
					// ArrayAdapter.remove notifies observers itself while notifyOnChange is on,
					// which is its default.
					remove(song);
				}
			});

		} else {

			tv1 = cellWrapper.getLabelView1();
			tv1.setText(song.mSongName);

			tv2 = cellWrapper.getLabelView2();
			tv2.setText(song.mArtistName);

			tv3 = cellWrapper.getLabelView3();
			// The third label is unused in this layout, so it is hidden on every bind.
			tv3.setVisibility(View.GONE);
			
			final TextView tv4 = cellWrapper.getLabelView4();
			// Duration is passed straight to makeTimeString, which turns it into display text.
			tv4.setText(MusicUtils.makeTimeString(getContext(), song.mDuration));

			if (song.mSongId == MusicUtils.getCurrentAudioId()) {
				cellWrapper.getPicView3().setVisibility(View.VISIBLE);
				cellWrapper.getPicView3().setBackgroundResource(R.drawable.ic_current_playing);
				AnimationDrawable frameAnimation = (AnimationDrawable) cellWrapper.getPicView3().getBackground();
				if (MusicUtils.isPlaying())
					frameAnimation.start();
				else 
					frameAnimation.stop();

			} else {
				cellWrapper.getPicView3().setVisibility(View.GONE);
				cellWrapper.getPicView3().setBackgroundResource(0);
			}
			
		}
		
		return v;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	public void unload() {
		clear();
	}
	
	public void toggleSelection(int position) {
		// get returns false for a position that was never stored, so an unselected row takes the
		// first branch.
		boolean selected = mSelectedItemsIds.get(position);
		if (selected == false) {
			mSelectedItemsIds.put(position, !selected);
		} else {
			// Deleting the key, rather than storing false, keeps size() equal to the selection
			// count.
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public void removeSelection() {
		// A new array replaces the old one, so a reference taken earlier from getSelectedIds keeps
		// the old selection.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	/**
	 * Returns the live array, which later toggles change.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
	
	public long[] getSelectedSongs() {
		// Keys come out in ascending order, so if positions 5 and 2 are selected the result is the
		// ids at 2 and then at 5.
		long[] list = new long[mSelectedItemsIds.size()];
		for (int i = 0; i < mSelectedItemsIds.size(); i++) {
			int position = mSelectedItemsIds.keyAt(i);
			list[i] = getItem(position).mSongId;
		}
		return list;
	}
	
}
