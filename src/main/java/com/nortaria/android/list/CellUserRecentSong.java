/*
 * Lists a member's recently played songs and shows, for the top row only, a circular timer of how
 * much of the current song has played. Items carry music_id, local_music_id, title, artist, start,
 * end and artwork. A positive music_id gives the row a pressable background and lets a tap open
 * music info; other rows are gray and taps on them do nothing. The row button logs an event and
 * sends a song request through MusicShareHelper for the member held in UserViewActivity's static
 * fields.
 */
package com.nortaria.android.list;

import android.app.Activity;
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
	public void onClick(AdapterView<?> l, View v, int position) {
		// Header rows are subtracted first. A music_id of zero or less leaves the tap with no
		// effect.
		JSONObject json = adapter.getItem(position - ((ListView)l).getHeaderViewsCount());
		try {
			if ( json.getLong("music_id") > 0 ) {
				Lib.showMusicInfo(context, json.getLong("music_id"), 0);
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
			final long music_id = json.getLong("music_id");
			final long local_music_id = json.getLong("local_music_id");
			final String title = json.getString("title");
			final String artist = json.getString("artist");
			final String start = json.getString("start");
			final String end = json.getString("end");
			final String artwork = json.getString("artwork");

			if ( music_id > 0 ) {
				convertView.setBackgroundResource(R.drawable.selector_bg_listview_item_light);
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
			}
			
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);
			// The summary shows start, not end, formatted with the UTC pattern.
			wrapper.getSummaryView().setText(Lib.getDisplayTimeFormat(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", start));
			ImageLoader.load(context, artwork, R.drawable.default_artwork_small, wrapper.getPicView());
			
			wrapper.getButton1().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lib.setLogEvent((Activity) context, "/userinfo", "request>click", null);
					MusicShareHelper.getInstance(context).request(
							UserViewActivity.currentViewMemIdx, UserViewActivity.currentViewMemName, local_music_id, title, artist, true);
				}
			});
			
			wrapper.getCircleProgress().setVisibility(View.VISIBLE);			
			// Only position 0 with a non-empty end gets live progress. Every other row, and a song
			// whose end has passed, shows an empty circle.
			if ( end != null && !end.equals("") && position <= 0 ) {
    			Date endTime = Lib.dateParse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", end);
    			
    			if ( endTime.getTime() > new Date().getTime() ) {
    				
    				// duration is read only on this path, so rows that lack it still render when
    				// they are not playing.
    				long s_duration = json.getLong("duration"); 
    				
    				// s_position is the elapsed time and pos is its share of 360; the remaining
    				// time goes as the third argument. With duration 240000 and end 60000 ms
    				// ahead, s_position is 180000, pos is 270 and 60000 remains.
    				long s_position = s_duration - (endTime.getTime() - new Date().getTime());
    				float pos = (s_position/(float)s_duration) * 360;
        			wrapper.getCircleProgress().setProgress(pos, 360, s_duration - s_position);   				
    				
    			} else {
    				wrapper.getCircleProgress().setProgress(0, 0L);
    			}
			} else {
				wrapper.getCircleProgress().setProgress(0, 0L);	// 음악이 아니거나 끝났으면 0
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_user_recent_music;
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
