/*
 * Fills a recycler view from a LoaderManager loader, showing a loading view, then either an empty
 * view or the loaded items. A refresh restarts the loader when the fragment is active; otherwise
 * it is deferred until onBecomeActive. refreshDelayed merges bursts of requests into one refresh.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.List;

public abstract class DataLoaderRecyclerViewFragmentBase<T> extends RecyclerViewFragmentBase implements LoaderManager.LoaderCallbacks<List<T>>{
    abstract protected Loader onGetLoader();
    protected int getLoaderId(){
        return 0;
    }
    protected boolean displayEmptyView(){
        return true;
    }

    Loader<List<T>> mLoader;
    /**
     * Set when a refresh is requested while the fragment is inactive, and cleared by
     * onBecomeActive just before that refresh runs.
     */
    boolean mIsNeedRefresh=false;
    Handler mRefreshHandler=new Handler();
    Runnable mDelayRefreshRunnable=new Runnable() {
        @Override
        public void run() {
            // The delayed run may fire after the fragment is detached, so it refreshes only while
            // the fragment is still added.
            if(isAdded()) {
                refresh();
            }
        }
    };
    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        // initLoader reuses an existing loader with this id; onCreateLoader is called only when
        // there is none.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending delayed refresh so it cannot run after the view is destroyed.
        mRefreshHandler.removeCallbacks(mDelayRefreshRunnable);
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        mLoader=onGetLoader();
        showLoadingView();
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        // Empty data shows the empty view unless displayEmptyView is false. Otherwise the adapter
        // is cleared and refilled, and each element must be a BaseRecyclerViewItemModel.
        if (data.isEmpty() && displayEmptyView()) {
            showEmptyView();
        } else {
            showContentView();
            getAdapter().clear();
            for (T d : data) {
                getAdapter().add((BaseRecyclerViewItemModel)d);
            }
        }
    }
    protected void refresh() {
        if(isActive()) {
            // restartLoader discards the old loader and calls onCreateLoader again, which also
            // shows the loading view.
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }else{
            mIsNeedRefresh=true;
        }
    }
    //coalesces refresh requests into a single refresh after a short delay
    protected void refreshDelayed(){
        mRefreshHandler.removeCallbacks(mDelayRefreshRunnable);
        // For example, five calls within three seconds produce a single refresh three seconds
        // after the last call.
        mRefreshHandler.postDelayed(mDelayRefreshRunnable, 3000);
    }
    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        getAdapter().clear();
    }

    @Override
    protected void onPullDownRefresh() {
    }

    @Override
    protected void onBecomeActive() {
        if(mIsNeedRefresh){
            mIsNeedRefresh=false;
            refresh();
        }
    }
    public void setIsNeedRefresh(){
        mIsNeedRefresh=true;
    }
}
