/*
 * Reports the user's currently playing track to the server, with a delay that drops rapid changes.
 * Each execute cancels any pending task, stores the track fields and starts TaskSend. The task
 * waits three seconds in the background, calls Music.getInstance, and then, back in onPostExecute,
 * works out start and end times from the current time and sends a GET with track, timing and
 * location parameters. Because the fields are shared between execute and the task, a burst of
 * calls sends only the last track.
 */
package com.nortaria.android.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.R;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.models.Music;
import com.nortaria.android.utils.DateUtils;

import java.util.Date;

public class CurrentMusicUpdateHelper {
	private long music_id;

	private long song_id;
	private String title;
	private String artist;
	private boolean isPlaying;
	private long duration;
	private long position;

	private Context mContext;

	// 싱글톤 안에서는 context 를 넘겨주고 싶지 않으나...

	@Deprecated
	public static CurrentMusicUpdateHelper getInstance(Context context) {
		if (helper == null) {
			helper = new CurrentMusicUpdateHelper(context);
		}
		return helper;
	}

	public void execute(Music song, boolean playing, long duration, long position) {
		execute(song.getId(), song.getTitle(), song.getArtist(), playing, duration, position);
	}

	public void execute(long song_id, String title, String artist, boolean isPlaying, long duration, long position) {
		if (task != null) {
			// cancel(true) interrupts the sleep; the InterruptedException is swallowed and the
			// isCancelled check then returns 0 early.
			task.cancel(true);
			task = null;
		}
		this.song_id = song_id;
		this.title = title;
		this.artist = artist;
		this.isPlaying = isPlaying;
		this.duration = duration;
		this.position = position;

		task = new TaskSend();
		task.execute();

	}

	public static CurrentMusicUpdateHelper helper;

	public CurrentMusicUpdateHelper(Context context) {
		this.mContext = context;
	}

	TaskSend task;

	class TaskSend extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String[] deliveredIds) {
			try {
				// The waiting window: a newer execute within these three seconds replaces this
				// request.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}

			if (isCancelled())
				return 0;

			// 유효성 검사와 제일 처음 보내기 위해서만 사용된다.
			Music.getInstance(mContext, song_id);

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Cancellation is checked again because cancel may be called after doInBackground has
			// already returned.
			if (!isCancelled()) {
				// 내 자신의 플레이 상태다.
				// 만약 duration 값이 달라지는 경우가 발생한다면 어떻게? starttime 이런것 계산해서 헤야 하니 starttime 도 보내주도록 한다.

				if (result == 1) {
					// Position and duration are used as milliseconds. With position 60000 and
					// duration 200000, start is now minus 60 s and end is now plus 140 s.
					String startTime = DateUtils.getUTCTimeServerFormat(new Date(new Date().getTime() - position));
					String endTime = DateUtils.getUTCTimeServerFormat(new Date(new Date().getTime()
							+ (duration - position)));
					// No handler is passed, so the server response is not handled here.
					new JsonHttp(mContext, mContext.getString(R.string.url_music_update_current), "UTF-8", null)
							.addParam("id", song_id).addParam("title", title).addParam("artist", artist)
							.addParam("isplaying", isPlaying).addParam("starttime", startTime)
							.addParam("endtime", endTime).addParam("duration", duration).addParam("position", position)
							.addParam("music_id", music_id).addParam("city", AddressController.getCurrentCity(mContext))
							.addParam("state", AddressController.getCurrentState(mContext))
							.addParam("country_code", AddressController.getCurrentCountryCode(mContext))
							.addParam("lat", AddressController.getCurrentLat(mContext))
							.addParam("lng", AddressController.getCurrentLng(mContext)).get();
				}
			}
		}
	}
}
