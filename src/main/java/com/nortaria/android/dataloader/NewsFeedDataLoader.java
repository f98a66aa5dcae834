/*
 * Configures the HTTP list loader for the trending feed: the URL comes from resources, no
 * parameters are sent, the method is GET and success is ignored.
 */
package com.nortaria.android.dataloader;

import android.content.Context;

import com.nortaria.android.R;
import com.nortaria.android.dataloader.base.DataLoaderHttpListBase;

import java.util.HashMap;

public class NewsFeedDataLoader extends DataLoaderHttpListBase {
	Context mContext;

	public NewsFeedDataLoader(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected String onSetUrl() {
		return mContext.getString(R.string.url_trending);
	}

	@Override
	protected HashMap onSetParameters() {
		// Null means the request carries no parameters.
		return null;
	}

	@Override
	public void onSuccess() {

	}

	@Override
	protected HttpMethod onSetMethod() {
		return HttpMethod.GET;
	}
}
