/*
 * Binds rows of a user's favourite songs to the title, artist and formatted registration date, and
 * loads artwork only when the item has a nested "music" object. Tapping a row opens music info,
 * but only for such matched items. Each row's button sends a song request through
 * MusicShareHelper, addressed to the user named by UserViewActivity's static fields.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.UserViewActivity;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellUserFavorite extends AbsCellWriter {

	Context context;
	ListAdapter adapter;

	public CellUserFavorite(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> parent, View v, int position) {
		// Clicked positions count ListView header rows, so the header count is subtracted before
		// reading the adapter; the cast means parent must be a ListView.
		JSONObject json = adapter.getItem(position-((ListView)parent).getHeaderViewsCount());
		
		try {
			if(json.has("music")) {
				// The id comes from the outer item's remote_song_id, not from the nested music
				// object.
				NaviUtils.showMusicInfo(context, json.getLong("remote_song_id"), 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	Handler mHandler = new Handler();

	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

		JSONObject json = adapter.getItem(position);
		try {
			// Captured as final for the button listener below.
			final long local_song_id = json.getLong("local_song_id");
			final String title = json.getString("title");
			final String artist = json.getString("artist");
			String date = json.getString("regdate");

			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);
			wrapper.getSummaryView().setText(DateUtils.getDefaultDisplayDateFormat(date));
			
			if(json.has("music")) {
				// Only matched items get the selectable background and their remote artwork; the
				// others get the default small artwork.
				convertView.setBackgroundResource(R.drawable.selector_bg_listview_item_light);
				JSONObject t =  json.getJSONObject("music");
				ImageLoadController.load(context, t.getString("artwork"), R.drawable.default_artwork_small, wrapper.getPicView());
			} else {
				ImageLoadController.load(context, R.drawable.default_artwork_small, wrapper.getPicView());
			}
			
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target user is read from UserViewActivity's static fields when the
					// button is clicked, not when the row is bound.
					MusicShareHelper.newInstance(context).request(UserViewActivity.currentViewMemIdx, UserViewActivity.currentViewMemName, local_song_id, title, artist, true);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_user_favorite;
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
	public boolean onLongClick(AdapterView<?> parent, View v, int position) {
		return false;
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
