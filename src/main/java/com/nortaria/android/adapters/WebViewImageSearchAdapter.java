/*
 * Shows search-result image URLs as thumbnails labelled with their pixel size, downloading each
 * bitmap through ImageLoadController into an ImageLoadTask kept in the row view's tag. Rebinding a
 * row to the URL it already holds is skipped. Binding it to a new URL detaches the old task from
 * the holder, so that task's late load or fail callback returns early, and then starts a new task.
 * Each task toggles the progress bar against the label and picture as loading starts and ends.
 * Item clicks go to a listener held only weakly.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.ImageUrlItem;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.library.utils.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class WebViewImageSearchAdapter extends RecyclerViewAdapterBase<ImageUrlItem, WebViewImageSearchAdapter.ViewHolder> {

    /**
     * Held through a WeakReference, so the adapter does not keep the listener alive; clicks are
     * dropped if none was set or once it has been collected.
     */
    private WeakReference<OnItemClickListener> mOnItemClickListener;


    public static interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public WebViewImageSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        ImageUrlItem item = getItem(position);

        if(holder.itemView.getTag()!=null){
            ImageLoadTask imageLoadTask = (ImageLoadTask)holder.itemView.getTag();
            // With the same URL, the existing task is already filling this row, so no new download
            // starts.
            if(imageLoadTask.mUrl.equals(item.getUrl())){
                return;
            }
            else{
                // Nulling the reference makes the old task's loaded and failed callbacks return
                // early.
                imageLoadTask.holderRef = null;
            }
        }

        ImageLoadTask imageLoadTask = new ImageLoadTask(getContext(), holder, item.getUrl());
        holder.itemView.setTag(imageLoadTask);
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_image_search_webview;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        if (mOnItemClickListener!=null && mOnItemClickListener.get()!=null) {
            mOnItemClickListener.get().onItemClicked(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = new WeakReference<OnItemClickListener>(listener);
    }


    public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {

        public final ImageView mPicView;
        public final TextView txtLabel1;
        public final ProgressBar mProgressBar;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mPicView = (ImageView) view.findViewById(R.id.picView);
            txtLabel1 = (TextView) view.findViewById(R.id.txtLabel1);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    private static class ImageLoadTask implements Target  {

        private WeakReference<Context> mContextRef;
        private WeakReference<ViewHolder> holderRef;
        private String mUrl;
        private boolean mIsLoading = false;

        public ImageLoadTask(Context context, ViewHolder holder, String url){
            mContextRef = new WeakReference<Context>(context);
            holderRef = new WeakReference<ViewHolder>(holder);
            mUrl = url;

            // Starts the download at once; results arrive through the three Target callbacks
            // below.
            ImageLoadController.download(context, url, this);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Returns early when a rebind has detached the task, or when the holder or the context
            // has been collected.
            if(holderRef==null || holderRef.get()==null || mContextRef.get()==null)
                return;

            holderRef.get().mProgressBar.setVisibility(View.GONE);
            holderRef.get().txtLabel1.setText("Error");
            mIsLoading = false;
            updateHolderUI();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if(holderRef==null || holderRef.get()==null || mContextRef.get()==null)
                return;

            // The label shows the full downloaded size, for example 800X600, before the picture is
            // scaled down.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            holderRef.get().txtLabel1.setText(w+"X"+h);

            // 64 is converted by UIUtils.getPixelSize for this context and passed as both the
            // width and height bounds to resizeBitmapWithRatio.
            int size = UIUtils.getPixelSize(this.mContextRef.get(), 64);
            holderRef.get().mPicView.setImageBitmap(BitmapUtils.resizeBitmapWithRatio(bitmap, size, size));
            mIsLoading = false;
            updateHolderUI();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

            // Runs before the bitmap arrives and clears any old picture, so a recycled row does
            // not show the previous image while loading.
            mIsLoading = true;
            holderRef.get().mPicView.setImageBitmap(null);
            updateHolderUI();
        }


        /**
         * While loading, only the progress bar shows; otherwise the label and picture show and the
         * bar is hidden.
         */
        public void updateHolderUI(){
            if(mIsLoading){
                holderRef.get().mProgressBar.setVisibility(View.VISIBLE);
                holderRef.get().txtLabel1.setVisibility(View.GONE);
                holderRef.get().mPicView.setVisibility(View.GONE);
            }
            else{
                holderRef.get().mProgressBar.setVisibility(View.GONE);
                holderRef.get().txtLabel1.setVisibility(View.VISIBLE);
                holderRef.get().mPicView.setVisibility(View.VISIBLE);
            }
        }
    }
}
