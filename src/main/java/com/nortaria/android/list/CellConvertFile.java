/*
 * Shows files to convert as checkable rows. Each row is a JSONObject with artist, title and file,
 * and its selected flag is kept inside that same object so it survives view recycling. display
 * sets the flag to true when it is absent, and onClick flips it together with the row's check box.
 * There is one view type and no sections.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CellConvertFile extends AbsCellWriter{

	Context context;
	ListAdapter adapter;

	public CellConvertFile(Context context, ListAdapter apdater) {
		super(context, apdater);
		this.context = context;
		this.adapter = apdater;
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
	public int getLayoutResource(int position) {

		return R.layout.row_convertfile;
	}

	@Override
	public void display(AdapterView<?> l, final int position, View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject json = (JSONObject) adapter.getItem(position);

		try {
			String artist = json.getString("artist");
			String title = json.getString("title");
			String file = json.getString("file");

			// Files start selected. The flag is written into the adapter's own object, so later
			// binds and clicks read the same value.
			if (!json.has("selected")){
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
	public void onClick(AdapterView<?> l, View v, int position) {
		// Position 0 is ignored, and header views are subtracted from the clicked position; e.g.
		// with one header, a click at position 3 toggles item 2.
		if (position != 0){
			ListCellWrapper wrapper = (ListCellWrapper) v.getTag();
			JSONObject json = (JSONObject) adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
			try {
				// The box is set to the inverse of the stored flag before the flag itself is
				// flipped, so both end up matching.
				wrapper.getCheckBox().setChecked(!json.getBoolean("selected"));

				json.put("selected", json.getBoolean("selected") ? false : true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		// Long clicks are consumed.
		return true;
	}

	@Override
	public void clear() {

	}

	@Override
	public void refreshSection() {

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

	@Override
	public void clearSection() {

	}

}
