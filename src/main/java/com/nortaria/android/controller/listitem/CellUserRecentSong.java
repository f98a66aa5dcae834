/*
 * Binds rows of a user's recently played songs to the title, artist, formatted start time and
 * artwork. The background shows whether the song has a positive music_id. A circular indicator
 * shows playback progress. Only the row at position 0 can show live progress, and it is computed
 * once per bind from end and duration. Nothing here re-runs that computation, so the circle
 * changes only when the row is bound again. Tapping a row opens music info for a positive
 * music_id, and the row's button sends a song request to the user currently shown in
 * UserViewActivity.
 */
package com.nortaria.android.controller.listitem;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CellUserRecentSong extends AbsCellWriter {

	Context context;
	ListAdapter adapter;

	ArrayList<ListCellWrapper> cells = new ArrayList<ListCellWrapper>();
	ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
	Handler mHandler = new Handler();

	public CellUserRecentSong(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	protected void finalize() throws Throwable {
		cells.clear();
		datas.clear();
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> parent, View v, int position) {
		// Subtracts the ListView header count from the clicked position before reading the
		// adapter; parent must be a ListView.
		JSONObject json = adapter.getItem(position-((ListView)parent).getHeaderViewsCount());
		try {
			// A music_id of zero or less makes the tap do nothing.
			if(json.getLong("music_id")>0)
				NaviUtils.showMusicInfo(context, json.getLong("music_id"), 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

		JSONObject json = adapter.getItem(position);
		try {
			
			long music_id = json.getLong("music_id");
			final long local_music_id = json.getLong("local_music_id");
			final String title = json.getString("title");
			final String artist = json.getString("artist");
			String start = json.getString("start");
			String end = json.getString("end");
			String artwork = json.getString("artwork");
			
			// A positive music_id gets the selectable background, and any other value gets a light
			// gray fill.
			if(music_id>0)
				convertView.setBackgroundResource(R.drawable.selector_bg_listview_item_light);
			else
				convertView.setBackgroundColor( context.getResources().getColor(R.color.lightgray) );
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist); 
			wrapper.getSummaryView().setText(DateUtils.getDefaultDisplayDateFormat(start));
			
			ImageLoadController.load(context, artwork, R.drawable.default_artwork_small, wrapper.getPicView());
			
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is logged before the share request is sent.
					CommonUtils.setLogEvent((Activity) context, "/userinfo", "request>click", null);
					MusicShareHelper.newInstance(context).request(UserViewActivity.currentViewMemIdx, UserViewActivity.currentViewMemName, local_music_id, title, artist, true);
				}
			});
			
			// The circle is made visible for every row, and every branch below sets its progress,
			// so a recycled row never keeps an old value.
			wrapper.getCircleProgress().setVisibility(View.VISIBLE);
			
			// Only the first row can still be playing; show its remaining time on the circle
			if(end!=null && !end.equals("") && position <= 0) {
				Date endTime = DateUtils.parseUTCDate(end);
				if((endTime.getTime() > (new Date()).getTime())) {
					
					long s_duration = json.getLong("duration");
					// For a duration of 200000 with end 50000 ms ahead, s_position is 150000,
					// which gives 270 degrees; the remaining 50000 is passed as the third
					// argument.
					long s_position = s_duration - (endTime.getTime() - (new Date()).getTime());
					float pos = ((float)s_position/s_duration)*360f;
					wrapper.getCircleProgress().setProgress(pos, 360f, (s_duration-s_position));
							
				} else {
					// A track that has already ended shows an empty circle with no time remaining.
					wrapper.getCircleProgress().setProgress(0f, 0L);
				}
			} else {
				wrapper.getCircleProgress().setProgress(0f,0L);
			}
			
		} catch (JSONException e) {
			// A missing key skips the rest of the binding, so the circle may keep the value from
			// the row's previous item.
			e.printStackTrace();
		}
		
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_user_recent_music;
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
