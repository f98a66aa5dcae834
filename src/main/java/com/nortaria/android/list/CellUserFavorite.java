/*
 * Shows a member's favourite songs from JSON with title, artist and registration time, and lets
 * the user open song details or send a song request. Rows with a music object get a pressable
 * background and their artwork; rows without one show the default artwork and ignore taps. The
 * button passes the local song id, together with UserViewActivity's static member fields, to
 * MusicShareHelper.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.UserViewActivity;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.MusicShareHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CellUserFavorite extends AbsCellWriter {
	Context context;
	ListAdapter adapter;
    Handler mHandler = new Handler();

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
	public void onClick(AdapterView<?> l, View v, int position) {
		// Header rows are subtracted from the click position before the lookup. Only items with a
		// music entry open music info, using remote_song_id, which must then be present or the tap
		// is only logged.
		JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		try {
			if ( json.has("music") ) {
				Lib.showMusicInfo(context, json.getLong("remote_song_id"), 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void display(AdapterView<?> l, int position, View convertView) {
		final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = adapter.getItem(position);

		try {
			final long local_song_id = json.getLong("local_song_id");
			final String title = json.getString("title");
			final String artist = json.getString("artist");
			final String date = json.getString("regdate");

			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);
			// regdate must match this UTC pattern with milliseconds; the formatted result goes in
			// the summary.
			wrapper.getSummaryView().setText(
					Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date));

			if ( json.has("music") ) {
				convertView.setBackgroundResource(R.drawable.selector_bg_listview_item_light);
				
				JSONObject t = json.getJSONObject("music");
				ImageLoader.load(context, t.getString("artwork"), R.drawable.default_artwork_small, wrapper.getPicView());
			} else {
				ImageLoader.load(context, R.drawable.default_artwork_small, wrapper.getPicView());		
			}
			
			// The listener is reassigned on every display, so a recycled row requests its own
			// local_song_id, title and artist. The member comes from UserViewActivity's static
			// currentViewMemIdx and currentViewMemName, which must be set before the button is
			// pressed.
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MusicShareHelper.getInstance(context).request(
							UserViewActivity.currentViewMemIdx, UserViewActivity.currentViewMemName, local_song_id, title, artist, true);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_user_favorite;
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
