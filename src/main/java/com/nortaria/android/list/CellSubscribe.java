/*
 * Lists products that can be bought from JSON, showing each one's title, description and price,
 * and starts a purchase from each row's button. Row taps are disabled; the only action is the
 * button, which hands the row's productId to the hosting BillingActivity.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.activity.BillingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CellSubscribe extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
    Handler mHandler = new Handler();

	public CellSubscribe(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		return false;
	}

	@Override
	public void onClick(AdapterView<?> l, View v, int position) {
		
	}

	@Override
	public void display(AdapterView<?> l, int position, final View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = adapter.getItem(position);
		
		try {
			String title = json.getString("title");
			String description = json.getString("description");
			String price = json.getString("price");
			// productId is captured as final so the click listener below buys this row's product.
			final String sku = json.getString("productId");
			
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(description);
			wrapper.getSummaryView().setText(price);
            // The listener is replaced on every display, so a recycled row always buys its current
            // product. The adapter's context must be a BillingActivity, or the cast fails when the
            // button is pressed.
            wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BillingActivity) adapter.getContext()).buy(sku);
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
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		return false;
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public void clearSection() {
	}

	@Override
	public void clear() {
	}

}
