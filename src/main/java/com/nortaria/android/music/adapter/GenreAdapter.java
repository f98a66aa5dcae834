/*
 * Shows Genre items as rows, reusing each row's views through a ListCellWrapper kept in the tag. A
 * row shows only the genre name; the subtitle is hidden. A PopupmenuGenre is built for the submenu
 * button with the genre's id, name and song count. When it reports a delete, the genre is removed
 * and the list is redrawn.
 */
package com.nortaria.android.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.popupmenu.PopupmenuGenre;
import com.nortaria.android.models.Genre;

public class GenreAdapter extends ArrayAdapter<Genre> {
	
	private final int mLayoutId;

	private static final int VIEW_TYPE_COUNT = 1;

	public GenreAdapter(Context context, int layoutId) {
		super(context, 0);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListCellWrapper cellWrapper;
		View v;
		if (convertView == null) {
			// Inflating with no parent means the root layout's own layout params are not applied
			// here.
			v = LayoutInflater.from(getContext()).inflate(mLayoutId, null);
			cellWrapper = new ListCellWrapper(v);
			v.setTag(cellWrapper);
		} else {
			v = convertView;
			cellWrapper = (ListCellWrapper) v.getTag();
		}
		
		final Genre genre = getItem(position);
		
		final TextView tv1 = cellWrapper.getTitleView();
		tv1.setText(genre.mGenreName);
		
		final TextView tv2 = cellWrapper.getSubTitleView();
		// The subtitle is never filled in, so it is hidden on every bind, recycled rows included.
		tv2.setVisibility(View.GONE);

		cellWrapper.getSubmenuButton().setVisibility(View.VISIBLE);
		final PopupmenuGenre popup = new PopupmenuGenre(getContext(), cellWrapper.getSubmenuButton(), genre.mGenreId, genre.mGenreName, genre.mSongCnt, new PopupmenuGenre.OnGenreDeleteListener() {
			@Override
			public void onDeleted() {
				// Removes this exact Genre object and not an item found by position, so a list
				// that has shifted still loses the right entry.
				remove(genre);
				notifyDataSetChanged();
			}
		});
		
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
	 * Empties the adapter's items.
	 */
	public void unload() {
		clear();
	}
}
