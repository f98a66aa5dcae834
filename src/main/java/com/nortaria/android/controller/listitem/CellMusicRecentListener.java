/*
 * Binds rows of recent listeners and animates a circular progress for listeners whose play has not
 * ended. display fills name, address, follower count and photo, then decides visibility from the
 * "end" time and registers the row with updateProgress. updateProgress keeps parallel lists of
 * wrappers and their JSON. A single Timer ticks every second, posting work through a Handler that
 * recomputes each row's progress. Rows are dropped once their end is empty or past, and the timer
 * cancels itself when no rows remain. finalize clears the lists and cancels the timer.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CellMusicRecentListener extends AbsCellWriter{
	Context context;
	ListAdapter adapter;
	
	public CellMusicRecentListener(Context context,ListAdapter adapter) {
		super(context,adapter);
		this.context=context;
		this.adapter=adapter;
	}

	@Override
	protected void finalize() throws Throwable {
		cells.clear();
		datas.clear();
		if(timer!=null) {
			timer.cancel();
			timer=null;
		}
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}
	
	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		ListView listView = (ListView)parent;
		// ListView positions count header views, so they are subtracted to get the adapter index.
		JSONObject json=adapter.getItem(position-listView.getHeaderViewsCount());
		
		try {
			NaviUtils.showUserInfo(context, json.getLong("mem_idx"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}

	@Override
	public void clear() {
		
	}
	
	@Override
	public void display(AdapterView<?> parent, int position,View convertView) {
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		JSONObject json=adapter.getItem(position);
		
		try {
			long mem_idx=json.getLong("mem_idx");
			String mem_name=json.getString("mem_name");
			int follower_cnt=	json.getInt("follower_cnt");
			String country=json.getString("mem_country");
			String state=json.getString("mem_state");
			String city=json.getString("mem_city");
			String end=json.getString("end");
			
			wrapper.getTitleView().setText(mem_name);
			wrapper.getSummaryView().setText(CommonUtils.getDisplayAddr(context,country,state,city));
			wrapper.getSubTitleView().setText(context.getString(R.string.format_follower_cnt,follower_cnt));
			ImageLoadController.loadRounded(context
											,CommonUtils.getUserPhotoUrl(context,mem_idx)
											,CommonUtils.getUserDefaultProfilePhoto( context, true)
											,wrapper.getPicView());
			
			// An empty "end" means nothing is playing, so the progress ring is hidden and reset.
			if(end==null || end.equals("")) {
				wrapper.getCircleProgress().setVisibility(View.GONE);
				wrapper.getCircleProgress().setProgress(0, 0);
			}
			else {
				//check expired
				Date endTime=DateUtils.parseUTCDate(end);
				if(endTime.getTime() > new Date().getTime())
				{
					wrapper.getCircleProgress().setVisibility(View.VISIBLE);
				}
				else {
					wrapper.getCircleProgress().setVisibility(View.GONE);
					wrapper.getCircleProgress().setProgress(0, 0);
					wrapper.getSubTitleView().setText(wrapper.getSubTitleView().getText() 
							+ ", " + DateUtils.getDefaultDisplayDateFormat(end));
				}
			}
			// Rows are registered even when not playing; the first timer tick removes those again.
			updateProgress(wrapper,json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_music_recent_listener;
	}

	//timer
	Timer timer;
	/**
	 * cells and datas are parallel: index i in both belongs to the same row, so additions and
	 * removals must always be paired.
	 */
	ArrayList<ListCellWrapper> cells=new ArrayList<ListCellWrapper>();
	ArrayList<JSONObject> datas=new ArrayList<JSONObject>();
	/**
	 * The Handler is bound to the thread that built this object; posted ticks run there.
	 */
	Handler mHandler=new Handler();
	private void updateProgress(final ListCellWrapper wrapper,JSONObject data)
	{
		boolean isfind=false;
		// Reset to 0 so the first tick sets the position with 0 as the second argument.
		wrapper.getCircleProgress().setProgress(0, 0);
		
		// A recycled wrapper already in the list gets its data replaced, so one wrapper only ever
		// tracks the row it currently shows.
		for(int i=0;i<cells.size();i++) {
			ListCellWrapper w=cells.get(i);
			if(w.equals(wrapper)) {
				datas.set(i, data);
				isfind=true;
				break;
			}
		}
		if( ! isfind){
			cells.add(wrapper);
			datas.add(data);
		}
			
		// One timer per instance, first tick at once and then every 1000 ms.
		if(timer == null) {
			timer=new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							// The lists are walked backwards so removing index j does not skip the
							// next entry.
							for(int j=cells.size()-1;j>=0;j--) {
								ListCellWrapper wrapper=cells.get(j);
								JSONObject json=datas.get(j);
								
								try {
									String end=json.getString("end");
									if(end==null || end.equals(""))
									{
										cells.remove(j);
										datas.remove(j);
										
										//reset progess
										wrapper.getCircleProgress().setVisibility(View.GONE);
										wrapper.getCircleProgress().setProgress(0, 0);
									}
									else {
										Long duration = json.getLong("duration");
										Date endTime=DateUtils.parseUTCDate(end);
										// Example: duration 200000 ms and end 50000 ms from now
										// give position 150000, so pos is 150000/200000*360 = 270
										// degrees.
										Long position = duration - (endTime.getTime()-(new Date()).getTime());
										
										if(endTime.getTime() > new Date().getTime()) //valid time
										{
											wrapper.getCircleProgress().setVisibility(View.VISIBLE);
											
											float pos = (float)position/duration*360;
											
											if(pos>0){
												// A ring already showing progress gets 1000 as the
												// second argument; a freshly reset one gets 0.
												if(wrapper.getCircleProgress().getProgress()!=0)
													wrapper.getCircleProgress().setProgress(pos,1000);
												else
													wrapper.getCircleProgress().setProgress(pos,0);
											}
										}
										else {
											cells.remove(j);
											datas.remove(j);
											
											//reset progess
											wrapper.getCircleProgress().setVisibility(View.GONE);
											wrapper.getCircleProgress().setProgress(0, 0);
											
											// When a play ends, the friends play badge count is
											// recalculated.
											BadgeController.getInstance().calcFriendsPlayBadgeCount();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						}
					});
					
					// This check runs on the timer thread right after posting; once the list is
					// empty the timer is dropped, and the next updateProgress call starts a new
					// one.
					if(cells.size()==0){
						timer.cancel();
						timer=null;
					}
				}
			}, 0, 1000 );
		}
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
