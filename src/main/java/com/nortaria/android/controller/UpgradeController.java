/*
 * Checks a remote endpoint for a newer app version no more than once per CHECK_INTERVAL and tells
 * registered listeners when the published version exceeds the installed one. A single instance,
 * held on the application context, keeps the listener list, an in-flight flag and the last check
 * time, which is restored from preferences on creation. start() registers a listener and either
 * reports a stored newer version right away or may start a request. The HTTP callbacks clear the
 * flag, and a successful check stores both the time and the version.
 */
package com.nortaria.android.controller;

import android.content.Context;

import com.nortaria.android.R;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.AppVersionResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.PreferenceUtils;

import java.util.ArrayList;

public class UpgradeController implements HttpRequest.RequestListener<AppVersionResponse>{

	static UpgradeController mInstance;
	Context mContext;
	boolean mIsLoading = false;
	private long mLastCheckTime = 0;
	/**
	 * Minimum gap between remote checks, in the units DateUtils.getUTCTime() returns.
	 */
	private final long CHECK_INTERVAL = 43200000L;

	ArrayList<OnVersionCheckListener> mListeners;

	private UpgradeController(Context context){
		mContext = context;
		mListeners = new ArrayList<OnVersionCheckListener>();
		mLastCheckTime = PreferenceUtils.get(mContext, "shary_app_version_check_time", (long)0);
	}

	public static synchronized UpgradeController getInstance(Context context){
		if (mInstance == null){
			// Holding the application context lets the singleton outlive the caller's context.
			mInstance = new UpgradeController(context.getApplicationContext());
		}
		return mInstance;
	}

	public interface OnVersionCheckListener{
		public void onNewVersionAvailable();
	}

	public void start(OnVersionCheckListener listener){

		if(listener != null){
			// Each call adds the listener again, so repeated starts need matching stops.
			mListeners.add(listener);
		}

		if (isNeedUpgrade()){
			// A stored newer version is reported only to this caller, with no new request.
			if(listener != null){
				listener.onNewVersionAvailable();
			}
		}else if((DateUtils.getUTCTime() - mLastCheckTime) > CHECK_INTERVAL){

			connect();
		}
	}

	public void stop(OnVersionCheckListener listener){
		removeListener(listener);

	}

	private void connect(){

		// Prevents a second request while one is in flight.
		if(!mIsLoading){

			mIsLoading = true;
			HttpRequest<AppVersionResponse> request = new HttpRequest<AppVersionResponse>(mContext, R.string.url_app_version, AppVersionResponse.class, this);
			request.get();
		}
	}

	@Override
	public void onSuccess(AppVersionResponse response) {
		mIsLoading = false;
		mLastCheckTime = DateUtils.getUTCTime();
		// Stores the time and the version so later launches can skip the request and report an
		// upgrade.
		PreferenceUtils.set(mContext, "shary_app_version_check_time",mLastCheckTime);
		PreferenceUtils.set(mContext, "shary_app_version",response.getPayload().version);

		if (response.getPayload().version > CommonUtils.getVersion(mContext)){
			notifyToListener();
		}
	}

	@Override
	public void onFailed() {

		// Check time stays unchanged on failure, so the next start() retries.
		mIsLoading = false;

	}

	public boolean isNeedUpgrade(){

		int sharyNewVersion = PreferenceUtils.get(mContext, "shary_app_version",0);
		// A stored 0 means no version has been fetched, so no upgrade is reported.
		return (sharyNewVersion > 0 && sharyNewVersion > CommonUtils.getVersion(mContext));

	}

	private void removeListener(OnVersionCheckListener listener){

		for(OnVersionCheckListener item : mListeners){
			if(item.equals(listener)){
				mListeners.remove(item);
				// Stops right after removing, because continuing the for-each over a modified
				// ArrayList would throw ConcurrentModificationException.
				break;
			}
		}
	}


	private void notifyToListener(){
		for(OnVersionCheckListener item : mListeners){
			item.onNewVersionAvailable();
		}
	}
}
