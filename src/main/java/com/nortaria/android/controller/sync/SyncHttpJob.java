/*
 * Wraps a caller-given URL and parameters into a GET HttpJob that uses one shared listener. The
 * listener reads the result code but does nothing in either branch, and failures are ignored.
 */
package com.nortaria.android.controller.sync;

import android.content.Context;
import android.os.Bundle;

import com.nortaria.android.R;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncHttpJob {
	
	boolean isQueued;
	Context context;
	HttpRequest.RequestListener httpHandler;
	
	public SyncHttpJob(Context context){
		this.context = context;
		
		httpHandler = new HttpRequest.RequestListener<JSONObject>(){

			@Override
			public void onSuccess(JSONObject root) {
				try{
					int result = root.getInt("result");
					// A JSONException from a missing or non-integer result is caught and only
					// printed.
					if (result == context.getResources().getInteger(R.integer.result_code_music_favorite_add)){
					
									
					}else if (result != context.getResources().getInteger(R.integer.result_code_music_favorite_add)){
										
					}
					
				}catch (JSONException e) {
					e.printStackTrace();
				}		
			}

			@Override
			public void onFailed() {}};
		
	}
	
	public HttpRequest.RequestListener getHandler(){
		return httpHandler;
	}	
	
	public HttpJob createJob(String url, Bundle params){
		
		// Builds a new job on every call, with no pending-job guard.
		return new HttpJob(url , HttpJob.HttpMethod.GET, getHandler(), params, (1440), true);
	}
}
