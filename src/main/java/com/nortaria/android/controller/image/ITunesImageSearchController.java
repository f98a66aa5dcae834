/*
 * Sends album searches to a URL template with the same delay pattern. search stores the keyword
 * and reschedules connect 100 ms later, and stop drops a pending run. connect fills the encoded
 * keyword into the template, sends a GET and reports loading, loaded and failed to a weakly held
 * OnNetworkListener. The single instance is created lazily on the first getInstance call, through
 * the holder class.
 */
package com.nortaria.android.controller.image;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.base.OnNetworkListener;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.ITunesAlbumSearchResult;
import com.nortaria.android.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ITunesImageSearchController
{
	private WeakReference<OnNetworkListener> mListener;
	/**
	 * The template is built once, when the instance is created, from a string resource; {KEYWORD}
	 * is replaced for each request.
	 */
	private final String mSearchUrl = SharyApplication.getContext().getString(com.nortaria.android.R.string.url_itunes) + "search?term={KEYWORD}&entity=album";
	private String mKeyword;
	private Handler mHandler;
	
	private static class LazyHolder {
        private static final ITunesImageSearchController INSTANCE = new ITunesImageSearchController();
    }
	
	public static synchronized ITunesImageSearchController getInstance()
	{
        return LazyHolder.INSTANCE;
	}
	
	private ITunesImageSearchController()
	{
		mHandler = new Handler();		
	}
	
	public void setListener(OnNetworkListener listener)
	{
		mListener = new WeakReference<OnNetworkListener>(listener);
	}
	
	Runnable delayConnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			connect();
		}
	};
	
	public void stop()
	{
		mHandler.removeCallbacks(delayConnectRunnable);
	}
	
	public void search(String keyword)
	{
		mKeyword = keyword;
		// Removing the pending run before posting again means that only the last keyword given
		// within 100 ms is searched.
		mHandler.removeCallbacks(delayConnectRunnable);
		mHandler.postDelayed(delayConnectRunnable, 100);
	}

	private void connect()
	{
		if (TextUtils.isEmpty(mKeyword) == false)
		{
			if (mListener.get() != null)
			{
				mListener.get().onLoading();
			}
			
			try {
				mKeyword = mKeyword.replace("'", " ");
				// The keyword is URL-encoded as UTF-8, so "a b" becomes "a+b" in the term
				// parameter.
				String searchUrl = mSearchUrl.replace("{KEYWORD}", URLEncoder.encode(mKeyword, "UTF-8"));
				LogUtils.log(searchUrl);
				
				new HttpRequest<ITunesAlbumSearchResult>(searchUrl, ITunesAlbumSearchResult.class, new HttpRequest.RequestListener<ITunesAlbumSearchResult>() {
					@Override
					public void onSuccess(ITunesAlbumSearchResult response) {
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
				.get();
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(SharyApplication.getContext(), "Unsupported Text Encoding", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
