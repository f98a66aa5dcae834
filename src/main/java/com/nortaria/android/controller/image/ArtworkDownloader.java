/*
 * Downloads a bitmap from a URL off the UI thread and reports the result to a listener. Each
 * download call starts a new AsyncTask: its background step calls
 * ImageLoadController.downloadSync, and its post-execute step calls either the success or the
 * failure callback.
 */
package com.nortaria.android.controller.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

public class ArtworkDownloader {
	public static ArtworkDownloader newInstance()
	{
		return new ArtworkDownloader();
	}
	
	public void download(Context context, String url, OnArtworkDownloadListener listener)
	{
		new DownloadTask(context, listener).execute(url);
	}
	
	public interface OnArtworkDownloadListener
	{
		void onDownloadSuccess(Bitmap bitmap);
		void onDownloadFailed();
	}
	
	class DownloadTask extends AsyncTask<String, Void, Bitmap>
	{
		OnArtworkDownloadListener mListener;
		Context mContext;
		
		public DownloadTask(Context context, OnArtworkDownloadListener listener)
		{
			mContext = context;
			mListener = listener;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String url = params[0];
			try {
				// An IOException is logged and turned into a null bitmap, so onPostExecute reports
				// it as a failure.
				bitmap = ImageLoadController.downloadSync(mContext, url);
			} catch (IOException e) {
				bitmap = null;
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A cancelled task or a null listener gets no callback at all.
			if (!isCancelled() && mListener != null)
			{
				if (bitmap != null)
				{
					if (mListener != null)
					{
						mListener.onDownloadSuccess(bitmap);
					}
				}
				else
				{
					if (mListener != null)
					{
						mListener.onDownloadFailed();
					}
				}
			}
		}
	}
}
