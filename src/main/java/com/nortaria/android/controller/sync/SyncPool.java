/*
 * Sends queued HTTP jobs one at a time, in the order they were added. addJob appends a job and
 * calls checkJob, which starts the head job only when no job is running. The listener removes a
 * finished job and starts the next one. A job that fails but may be retried stays at the head, and
 * a fixed-rate timer calls checkJob again until the pool is empty.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;

import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 먼저 등록된 데이터를 순서대로 전송한다. 전송중 전송이 실패한 경우 retry 작업은 pool에 유지되며 일정 주기로 retry됨
 * 
 */
public class SyncPool {

	private ArrayList<HttpJob> pool = new ArrayList<HttpJob>();
	/**
	 * Set while a request is in flight so checkJob starts no second job; the listener callbacks
	 * clear it outside the lock.
	 */
	private volatile boolean isRunning = false;
	private Timer timer;
	Context context;

	public SyncPool(Context context) {
		this.context = context;
	}

	@Override
	protected void finalize() throws Throwable {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.finalize();
	}

	/**
	 * Only one timer exists at a time; it first fires after 30000 ms and then every 60000 ms.
	 */
	private synchronized void setRetryTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					checkJob();
				}
			}, 0x7530, 0xea60);
		}
	}

	public synchronized void addJob(HttpJob job) {
		pool.add(job);
		checkJob();
	}

	private synchronized void removeJob(HttpJob job) {
		pool.remove(job);
		// Cancels the retry timer once the last job leaves the pool.
		if(pool.size() <= 0 && timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void checkJob() {
		if (!isRunning && pool.size() > 0) {
			HttpJob job = pool.get(0);
			executeJob(job);
		}
	}

	private void executeJob(final HttpJob job) {

		// An expired job is dropped without being sent, and the next job is tried right away.
		if(job.isExpire()){
			removeJob(job);
			checkJob();
			return;
		}
		isRunning = true;
		job.startJob(new HttpRequest.RequestListener<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject root) {
				isRunning = false;
				try {
					int result = root.getInt("result");
					// Only a positive result counts as success; zero, a negative value or a
					// missing field leaves the job at the head for the timer.
					if(result > 0){
						job.getHandler().onSuccess(root);						
						removeJob(job);
						checkJob();
					} else {
						setRetryTimer();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setRetryTimer();
				}
			}
			
			@Override
			public void onFailed() {
				isRunning = false;
				// After a failure, checkJob is not called here, so the next attempt comes only
				// from the timer.
				if(!job.isRetryJob())
					removeJob(job);
				if(pool.size() > 0)
					setRetryTimer();
			}
		});
	}
}
