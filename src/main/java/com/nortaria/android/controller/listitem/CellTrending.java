/*
 * Binds each trending row to its track's artwork, title, artist, like and comment counts, distance
 * and poster photo, and sets click handlers that open music info, user info or a full-screen
 * dialog. Every bound row's wrapper is paired with its latest JSON item in the parallel lists
 * cells and datas. A single Timer fires every 500 ms. While the trending list is visible, it posts
 * work to mHandler, and that work moves each paired progress bar forward from the item's endtime
 * and duration. Rows whose track has ended are dropped from the lists. The timer is created lazily
 * by display, cancels itself once the lists are empty, and is stopped by clear.
 */
package com.nortaria.android.controller.listitem;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CellTrending extends AbsCellWriter {

	Context context;
	ListAdapter adapter;

	/**
	 * Scale of the progress bar; a track halfway through shows 100.
	 */
	final int PROGRESS_MAX = 200;
	/**
	 * Null whenever no ticker is running; updateProgress creates it, and clear, finalize and the
	 * tick itself reset it to null.
	 */
	Timer timer;

	public CellTrending(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	protected void finalize() throws Throwable {
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		cells.clear();
		datas.clear();
		cells = null;
		datas = null;
		
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return false;
	}

	@Override
	public void onClick(AdapterView<?> parent, View v, int position) {
	}

	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {
		// Recycled views keep their ListCellWrapper tag, so one wrapper serves many positions over
		// time, which is why updateProgress matches wrappers rather than positions.
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		JSONObject json = adapter.getItem(position);
		try {
			// Any missing key throws JSONException and skips the rest of the binding, including
			// the progress registration.
			final long mem_idx = json.getLong("mem_idx");
			String mem_photo = CommonUtils.getUserPhotoUrl(context, json.getLong("mem_idx"));
			double lat = json.getDouble("lat");
			double lng = json.getDouble("lng");
			JSONObject musicObj = json.getJSONObject("music");
			final long music_id = musicObj.getLong("music_id");
			String artwork = musicObj.getString("artwork");
			final String title = musicObj.getString("title");
			final String artist = musicObj.getString("artist");
			int like_cnt = musicObj.getInt("like_cnt");
			int comment_cnt = musicObj.getInt("comment_cnt");
			
			// Requests the medium artwork by suffix, for example "a/b.jpg" becomes "a/b_m.jpg";
			// every ".jpg" occurrence is replaced.
			artwork = artwork.replace(".jpg", "_m.jpg");

			if(!artwork.equals("")) {
				ImageLoadController.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView());
			} else {
				ImageLoadController.load(context, R.drawable.default_artwork_medium, wrapper.getPicView());
			}
			wrapper.getTitleView().setText(title);
			wrapper.getSubTitleView().setText(artist);
			wrapper.getLabelView1().setText(""+like_cnt);
			wrapper.getLabelView2().setText(""+comment_cnt);
			wrapper.getLabelView3().setText(CommonUtils.getDistance(context, lat, lng, 1));
			wrapper.getNameView().setText(json.getString("mem_name"));
			if(!mem_photo.equals("")) {
				ImageLoadController.loadRounded(context, mem_photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView2() );
			} else {
				ImageLoadController.loadRounded(context, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView2() );
			}
			
			// Listeners are reassigned on every bind so the captured music_id, mem_idx, title and
			// artist belong to the row's current item.
			wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast requires the writer's context to be an Activity.
					CommonUtils.setLogEvent((Activity) context, "trending", "music>click", "");
					NaviUtils.showMusicInfo(context, music_id, 0);
				}
			});
			
			wrapper.getViewGroup2().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.setLogEvent((Activity) context, "trending", "user>click", "");
					NaviUtils.showUserInfo(context, mem_idx);
				}
			});
			
			wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.setLogEvent((Activity) context, "trending", "youtube>click", "");
					// The dialog receives the title and artist joined by one space.
					NaviUtils.showDialog(context, DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE_MUSIC", title+" "+artist, null);
				}
			});
			
			
			// The max is set before updateProgress resets the bar to 0, so every tick value is
			// read on the 0–200 scale.
			wrapper.getProgressBar().setMax(PROGRESS_MAX);
			updateProgress(wrapper, json);
			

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
		return R.layout.row_trending;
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

	/**
	 * Stops the timer. The grid calls this when its view is destroyed, since the timer thread keeps
	 * this writer reachable and finalize would never run.
	 */
	@Override
	public void clear() {
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Keeps cells.get(i) paired with datas.get(i): a wrapper already tracked gets its data
	 * replaced in place, and a new wrapper is appended with its data.
	 */
	private void updateProgress(ListCellWrapper wrapper, final JSONObject data) {
		boolean isfind = false;
		// Clears progress left by the track this recycled row showed before.
		wrapper.getProgressBar().setProgress(0);
		for(int i=0; i<cells.size(); i++) {
			ListCellWrapper w = cells.get(i);
			if(w.equals(wrapper)) {
				datas.set(i, data);
				isfind = true;
				break;
			}
		}
		if(!isfind) {
			cells.add(wrapper);
			datas.add(data);
		}
		
		// Every 500 ms, while the trending list is shown, advance the progress of tracks still playing
		if(timer==null) {
			// TimerTask runs on a background thread, so all view changes go through mHandler.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// While hidden, ticks do nothing and the timer keeps running.
					if(MainActivity.isVisible && MainActivity.isTrendingVisible) {
						mHandler.post(new Runnable() {
							public void run() {
								// Walks backwards so remove(i) never shifts an index not yet
								// visited.
								for(int i=cells.size()-1; i>=0; i--) {
									ListCellWrapper wrapper = cells.get(i);
									JSONObject json = datas.get(i);
									
									try {
										String endtime = json.getString("endtime");
										Long duration = json.getLong("duration");
										
										if(endtime!=null && !endtime.equals("")) {
											
											Date endTime = DateUtils.parseUTCDate(endtime);
											
											// Elapsed milliseconds are the duration minus the time
											// left. For duration 240000 with endtime 60000 ms
											// ahead, position is 180000 and pos =
											// round(180000/240000*200) = 150.
											Long position = duration - (endTime.getTime() - (new Date()).getTime());
											
											if((endTime.getTime() > (new Date()).getTime())) {
											
												int pos = Math.round(((float)position/duration)*PROGRESS_MAX);
												// A non-positive pos leaves the bar where it is, for
												// example when more time remains than the duration.
												if(pos >0) {
													wrapper.getProgressBar().setProgress( pos );
												}
											} else {
												// A finished track stops being tracked and its bar
												// is shown full.
												cells.remove(i);
												datas.remove(i);
												wrapper.getProgressBar().setProgress(PROGRESS_MAX);
											}
										} else {
											// A row without endtime is treated as finished.
											cells.remove(i);
											datas.remove(i);
											wrapper.getProgressBar().setProgress(PROGRESS_MAX);
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
						
						// Runs on the timer thread right after posting, so removals made by that
						// posted runnable are counted on a later tick.
						if(cells.size()==0) {
							timer.cancel();
							timer = null;
						}
					}
				}
			}, 0, (100*5));
		}
	}

	ArrayList<ListCellWrapper> cells = new ArrayList<ListCellWrapper>();
	ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
	/**
	 * The no-argument Handler posts to the Looper of the thread that constructs this writer.
	 */
	Handler mHandler = new Handler();

}
