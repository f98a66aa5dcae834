/*
 * Sends image searches for a keyword to the Bing image search endpoint and passes the results to
 * one weakly held listener. search only stores the keyword and reschedules connect 500 ms later on
 * a Handler, so rapid calls collapse into one request for the last keyword. connect signals
 * loading, sends a JSON GET with a Basic auth header and relays success or failure. setListener
 * must be called before a request fires, because connect reads mListener directly.
 */
package com.nortaria.android.controller.image;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.BingSearchResult;
import com.nortaria.android.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BingImageSearchController
{
	private static BingImageSearchController mInstance;
	private WeakReference<OnImageSearchListener> mListener;
	private final String mSearchUrl = "https://api.datamarket.azure.com/Bing/Search/v1/Image";
	private String mKeyword;
	private Handler mHandler;
	
	final String[] mAccountKeys = {
			"YOUR_BING_ACCOUNT_KEY_1",
			"YOUR_BING_ACCOUNT_KEY_2"};
	
	public static synchronized BingImageSearchController getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new BingImageSearchController();
		}
		
		return mInstance;
	}
	
	private BingImageSearchController()
	{
		mHandler = new Handler();		
	}
	
	public void setListener(OnImageSearchListener listener)
	{
		mListener = new WeakReference<OnImageSearchListener>(listener);
	}
	
	Runnable delayConnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			connect();
		}
	};
	
	public void search(String keyword)
	{
		LogUtils.log(keyword);
		// Removing the pending runnable before posting it again restarts the 500 ms wait on each
		// call: calls at 0 and 300 ms give one request near 800 ms, for the second keyword.
		mHandler.removeCallbacks(delayConnectRunnable);
		mKeyword = keyword;
		mHandler.postDelayed(delayConnectRunnable, 500);
	}

	public Map<String, String> getAuthHeader()
	{
		String accountKey = getAccountKey();
		// The key serves as both user name and password of the Basic credential, encoded without
		// line breaks so the header value stays on one line.
		String stringToEncode =  accountKey + ":" + accountKey;
		String encodedString = Base64.encodeToString(stringToEncode.getBytes(), Base64.NO_WRAP);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + encodedString);
		return headers;
	}
	
	private void connect()
	{
		if (TextUtils.isEmpty(mKeyword) == false)
		{
			if (mListener.get() != null)
			{
				mListener.get().onLoading();
			}
			
			// Single quotes become spaces because the Query value below is wrapped in single
			// quotes.
			mKeyword = mKeyword.replace("'", " ");
			new HttpRequest<BingSearchResult>(mSearchUrl, BingSearchResult.class , new HttpRequest.RequestListener<BingSearchResult>() {
				@Override
				public void onSuccess(BingSearchResult response) {
					if (mListener.get() != null)
					{
						mListener.get().onLoaded(response);
					}
				}

				@Override
				public void onFailed() {
					if (mListener.get() != null)
					{
						mListener.get().onFailed();
					}
				}
			})
			.addParam("$format", "json")
			.addParam("$top", 48)
			.addParam("Query", "'"+ mKeyword + "'")
			.get(getAuthHeader());
		}
	}
	
	private String getAccountKey()
	{
		Random r = new Random();
		// One key is picked uniformly at random for each request.
		int index = r.nextInt(mAccountKeys.length);
		LogUtils.log("bing search account index:" + index);
		return mAccountKeys[index];
	}
	
	public interface OnImageSearchListener
	{
		void onLoaded(BingSearchResult response);
		void onFailed();
		void onLoading();
	}
}
