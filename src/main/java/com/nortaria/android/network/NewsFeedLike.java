/*
 * Builds an HTTP request to the newsfeed-like URL, adding the like, owner and feed_id parameters
 * in the constructor, and issues it as a GET when send is called. The request's success and
 * failure callbacks are passed on to whatever listener send stored. If a callback runs while
 * mListener is still null, its result is dropped.
 */
package com.nortaria.android.network;

import android.content.Context;

import com.nortaria.android.R;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONObject;

public class NewsFeedLike implements NetworkInterface {

	HttpRequest http;
	NetworkListener mListener;
	Context mContext;

	public NewsFeedLike(Context context, String feed_id, long feed_owner, String like) {
		super();
		mContext = context;
		http = new HttpRequest<JSONObject>(context, R.string.url_newsfeed_like, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject res) {
				if(mListener != null) {
					mListener.onSuccess(res);
				}
            }
			@Override
			public void onFailed() {
				if(mListener != null) {
					mListener.onFailed();
				}
			}
		});

		http.addParam("like", like);
		http.addParam("owner", feed_owner);
		http.addParam("feed_id", feed_id);
	}
	@Override
	public void send(NetworkListener listener) {
		// Stored before the request starts, so its callbacks can reach this listener. A later call
		// to send replaces it.
		mListener = listener;
		http.get();
	}
	
}
