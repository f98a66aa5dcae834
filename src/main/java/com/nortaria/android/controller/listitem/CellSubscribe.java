/*
 * Renders rows of a subscription product list. Each item's title, description and price are shown
 * in the title, subtitle and summary views of row_subscribe. isClickable returns false, so
 * ListAdapter.isEnabled is false for every row and list taps do not reach onClick. Interaction is
 * limited to the row's button1.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CellSubscribe extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
	Handler mHandler = new Handler();

	public CellSubscribe(Context c, ListAdapter adapter) {
		super(c, adapter);
		this.context = c;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		// ListAdapter.isEnabled forwards this value, so every row in this mode is disabled for
		// list clicks.
		return false;
	}

	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {

	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}


	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {

		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

		JSONObject json = adapter.getItem(position);
		try {
			String title = json.getString("title");
			String description = json.getString("description");
			// Shown exactly as the item's string, with no formatting applied here.
			String price = json.getString("price");
			// The value is not kept, but the read still makes an item without productId throw
			// before any text is set.
			json.getString("productId");
			
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(description);
			wrapper.getSummaryView().setText(price);
			
			// Replaced on every display, so a recycled row's button never keeps the listener from
			// its earlier item.
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_subscribe;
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
	public int getSectionCount() {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
