/*
 * Lists the user's Facebook photos in a three-column grid, requesting pages of 15 through the
 * FacebookController singleton. The next page is requested when scrolling reaches the last item
 * and a next-page token exists. mNextPageToken holds the paging cursor and survives state saving,
 * mIsLoading blocks overlapping requests, mIsDataLoaded stops onStart from reloading after a
 * result has arrived, and mIsFacebookCancelled closes the screen. Clicking a photo sends its
 * source to a FacebookPhotoDialog parent, and destroying the view with nothing selected reports a
 * cancel to that parent. Activity results are forwarded to the CallbackManager so Facebook SDK
 * callbacks registered with it receive them.
 */
package com.nortaria.android.fragment.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.FacebookPhotoAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.facebook.FacebookController;
import com.nortaria.android.fragment.base.DialogFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.facebook.FacebookPhoto;
import com.nortaria.android.utils.CommonUtils;

import java.util.ArrayList;

public class FacebookPhotoSelectorFragment extends RecyclerViewFragmentBase implements FacebookController.OnFacebookConnectListener, FacebookController.OnPhotoLoadListener, FacebookPhotoAdapter.OnItemClickListener {

    private static final int COLUMN_CNT = 3;

    CallbackManager mCallbackManager;
    FacebookPhoto mFacebookPhotoSelected;
    /**
     * Null means the next request fetches the first page.
     */
    String mNextPageToken = null;
    boolean mIsLoading = false, mIsDataLoaded = false, mIsFacebookCancelled = false;

    /*
     * (non-Javadoc)
     *
     * @see com.nortaria.android.fragment.base.RecyclerViewFragmentBase#getTheme()
     */
    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new FacebookPhotoAdapter(getContext());
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    public boolean useToolbar() {
        return true;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_facebook_photo);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new GridLayoutManager(getContext(), COLUMN_CNT);
    }

    /**
     * Creates the Facebook callback manager before the base layout is built
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created on every view creation; onActivityResult and load both dereference it, so it
        // must exist before either runs.
        mCallbackManager = CallbackManager.Factory.create();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the cursor is restored; onStart drops it again if the adapter comes back empty.
            mNextPageToken = savedInstanceState.getString("NEXTPAGETOKEN");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("NEXTPAGETOKEN", mNextPageToken);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // if visible item reached to the last of list, then call API to loading next page
                int visibleItemCount = getLayoutManager().getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                int firstVisibleItem = 0;
                if (getLayoutManager() instanceof LinearLayoutManager) {
                    firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();

                } else if (getLayoutManager() instanceof GridLayoutManager) {
                    firstVisibleItem = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                } else {
                    // Layout managers other than the two handled here never trigger paging.
                    return;
                }

                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !mIsLoading && !TextUtils.isEmpty(mNextPageToken)) {
                    load();
                }
            }
        });
        ((FacebookPhotoAdapter) getAdapter()).setOnItemClickListener(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        // A cancel that arrived while inactive is acted on at the next start.
        if (mIsFacebookCancelled) {
            close();
        } else {
            if (!mIsDataLoaded) {
                // A new, empty adapter must start again from the first page.
                if (getAdapter().getItemCount() == 0) {
                    mNextPageToken = null;
                }
                load();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    private void close() {
        // Closes through whichever host is present: HomeActivity's content stack, or a parent
        // dialog.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).closeTopContentFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof DialogFragmentBase) {
            ((DialogFragmentBase) getParentFragment()).dismiss();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A photo click sets mFacebookPhotoSelected before the dialog dismisses, so only a view
        // destroyed without a selection reports a cancel.
        if (getParentFragment() instanceof FacebookPhotoDialog && mFacebookPhotoSelected == null) {
            OnFacebookPhotoSelectListener listener = (OnFacebookPhotoSelectListener) this.getParentFragment();
            listener.onCancelled();
        }
    }

    @Override
    protected void onRetryClicked() {
        // A retry always restarts from the first page and so shows the full loading view.
        mNextPageToken = null;
        load();
    }

    private void load() {
        mIsLoading = true;

        // Only first-page requests replace the screen with the loading view; later pages load
        // behind the existing grid.
        if (mNextPageToken == null) {
            showLoadingView();
        }

        // Listeners are set again on each call because the controller instance is shared.
        FacebookController.getInstance(getContext()).setOnConnectListener(this).setOnPhotoLoadListener(this).getPhotos(this, mCallbackManager, 15, mNextPageToken);
    }

    @Override
    public void onCancelled() {
        mIsLoading = false;
        // Recorded even when inactive so that onStart can close the screen later.
        mIsFacebookCancelled = true;
        if (isActive()) {
            close();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onNetworkError() {
        mIsLoading = false;
        // Uses isAdded rather than isActive, so the error view is shown even when items are
        // already listed.
        if (isAdded()) showErrorView();
    }

    @Override
    public void onNoFacebookPermission() {
        mIsLoading = false;
        // A permission failure after some photos have loaded leaves the existing grid in place.
        if (isActive() && getAdapter().getItemCount() == 0) {
            showErrorView();
        }
    }

    @Override
    public void onSuccess(String nextPageToken, ArrayList<FacebookPhoto> items) {
        mIsLoading = false;
        if (isActive()) {
            // Stored even for an empty page; a null or empty token stops scroll paging because the
            // scroll check requires a non-empty token.
            mNextPageToken = nextPageToken;
            if (items.size() > 0) {
                showContentView();
                // we have photos, so add these items
                getAdapter().addAll(items, true);
            } else {
                // An empty page shows the empty view only when nothing has loaded yet; otherwise
                // the current grid stays.
                if (getAdapter().getItemCount() == 0) {
                    showEmptyView();
                }
            }
            // Set only when the result arrives while active, so a result that arrives while
            // inactive leads onStart to load again.
            mIsDataLoaded = true;
        }
    }

    @Override
    public void onFailed() {
        mIsLoading = false;
        if (isActive()) {
            // With no items the failure replaces the screen; with items it is only a toast.
            if (getAdapter().getItemCount() == 0) {
                showErrorView();
            } else {
                CommonUtils.showToastNetworkError(getContext());
            }
        }
    }

    @Override
    public void onItemClicked(FacebookPhoto item) {
        // Stored before the parent is notified, because the parent's dismiss leads to
        // onDestroyView, which checks this field.
        mFacebookPhotoSelected = item;

        if (this.getParentFragment() instanceof FacebookPhotoDialog) {
            OnFacebookPhotoSelectListener listener = (OnFacebookPhotoSelectListener) this.getParentFragment();
            listener.onFacebookPhotoSelected(item.getSource());
        }
    }


    /**
     * Interface receive facebook photo data
     */
    public interface OnFacebookPhotoSelectListener {

        /**
         * Receives the selected photo's source value.
         */
        void onFacebookPhotoSelected(String path);

        void onCancelled();
    }
}
