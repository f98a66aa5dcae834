/*
 * Shows Playlist items as rows with the playlist name as the title. An edit-mode flag, fixed when
 * the adapter is built, decides whether rows get a submenu. In edit mode, tapping the submenu
 * button opens a PopupmenuPlaylist whose callbacks rename the row's Playlist in place or remove
 * it, and then redraw the list.
 */
package com.nortaria.android.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.data.DataHolder;
import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.popupmenu.PopupmenuPlaylist;
import com.nortaria.android.models.Playlist;

public class PlaylistAdapter extends ArrayAdapter<Playlist> {

	private final int mLayoutId;

	private static final int VIEW_TYPE_COUNT = 1;
	
	/**
	 * Set only in the constructor, so switching modes needs a new adapter.
	 */
	private boolean mEditMode;

	private DataHolder[] mData;

	private Context mContext;

	public PlaylistAdapter(Context context, int layoutId, boolean editMode) {
		super(context, 0);
		mLayoutId = layoutId;
		mContext = context;
		mEditMode = editMode;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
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
		
		final Playlist playlist = getItem(position);

		final TextView tv1 = cellWrapper.getTitleView();
		tv1.setText(playlist.mPlaylistName);

		final TextView tv2 = cellWrapper.getSubTitleView();
		tv2.setVisibility(View.GONE);

		// Hiding the button is enough outside edit mode, since a hidden button can't be tapped,
		// even if a recycled row still carries an older listener.
		if (!mEditMode) {
			cellWrapper.getSubmenuButton().setVisibility(View.GONE);
		} else {
			cellWrapper.getSubmenuButton().setVisibility(View.VISIBLE);
			cellWrapper.getSubmenuButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PopupmenuPlaylist popup = new PopupmenuPlaylist(mContext, view, playlist.mPlaylistId, playlist.mPlaylistName, new PopupmenuPlaylist.OnPlaylistChangeListener() {
						@Override
						public void onRenamed(String newName) {
							// Changes the shared model object itself, so the redraw that follows
							// shows the new name without the item being re-added.
							playlist.mPlaylistName = newName; 
							notifyDataSetChanged();
						}

						@Override
						public void onDeleted() {
							// Removes this exact object, and the next line refreshes the list.
							remove(playlist);
							notifyDataSetChanged();
						}
					});
					popup.show();
				}
			});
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

	/**
	 * Empties the items and drops the DataHolder array.
	 */
	public void unload() {
		clear();
		mData = null;
	}

	@Override
	public boolean isEnabled(int position) {
			return true;
	}
}
