/*
 * Binds rows of a selectable file list and lets taps toggle each row on or off. Each row is a JSON
 * object with artist, title and file. display shows "artist-title" above the file path and copies
 * the row's "selected" flag into the checkbox. onClick flips the checkbox and the stored flag
 * together, so the JSON object in the adapter decides what later redraws show. The section, clear
 * and long-click hooks do nothing here.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CellConvertFile extends AbsCellWriter {
	
	Context context;
	ListAdapter adapter;
	
	public CellConvertFile(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void display(AdapterView<?> parent, final int position, View convertView) {
		// The row's view holder is read from the view's tag, and the cast assumes the row was
		// built with a ListCellWrapper.
		final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		try {
			String artist = json.getString("artist");
			String title = json.getString("title");
			final String file = json.getString("file");
			// Writing the default back into the JSON means a row starts checked, and onClick can
			// later read "selected" without hitting a missing key.
			if(!json.has("selected")) {
				json.put("selected", true);
			}
			
			wrapper.getTitleView().setText(artist+"-"+title);
			wrapper.getSubTitleView().setText(file);
			wrapper.getCheckBox().setChecked(json.getBoolean("selected"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_convertfile;
	}

	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		// Position 0 is ignored. Other positions are shifted by the list's header count before the
		// adapter lookup.
		if(position==0) return;
		ListCellWrapper wrapper = (ListCellWrapper)view.getTag();
		JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());
		try {
			// Both reads of "selected" return the old value, so the checkbox and the JSON both end
			// at its negation; for example, true becomes false in both.
			wrapper.getCheckBox().setChecked(!json.getBoolean("selected"));
			json.put("selected", !json.getBoolean("selected"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return true;
	}

	@Override
	public void clear() {
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public void clearSection() {
		
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getSectionCount() {
		return 0;
	}

}
