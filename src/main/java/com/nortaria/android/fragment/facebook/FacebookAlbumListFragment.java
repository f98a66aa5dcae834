/*
 * Shows the user's Facebook photos in a three-column grid, fetched through FacebookController in
 * pages of 15 with mNextPageToken as the cursor. onStart starts the first load unless data is
 * already held, and a scroll listener requests the next page once the last item is visible.
 * Controller callbacks clear mIsLoading and switch among list, empty and error states. A click
 * reports the photo's source URL to a parent FacebookPhotoDialog, while destroying the view with
 * nothing picked reports cancellation. mCallbackManager is created in onCreateView and receives
 * activity results, so a Facebook login flow can return to the controller.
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
import com.facebook.FacebookSdk;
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

public class FacebookAlbumListFragment extends RecyclerViewFragmentBase implements FacebookController.OnFacebookConnectListener,
        FacebookController.OnPhotoLoadListener, FacebookPhotoAdapter.OnItemClickListener
{
    private static final int COLUMN_CNT = 3;
    /**
     * Recreated on every onCreateView and passed to each getPhotos call.
     */
    CallbackManager mCallbackManager;
    FacebookPhoto mFacebookPhotoSelected;
    /**
     * null means the first page is requested next. A null or empty token after a response stops
     * scroll paging.
     */
    String mNextPageToken = null;
    boolean mIsLoading = false;
    /**
     * Once true, onStart no longer reloads, and a saved page token may be restored.
     */
    boolean mIsDataLoaded = false;

    @Override
    protected Theme getTheme()
    {
        return Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter()
    {
        return new FacebookPhotoAdapter(getContext());
    }

    @Override
    protected boolean isNeedLogin()
    {
        return false;
    }

    @Override
    public boolean displayToolbar()
    {
        return true;
    }

    @Override
    protected String onSetTitle()
    {
        return getString(R.string.title_facebook_photo);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager()
    {
        return new GridLayoutManager(getContext(), COLUMN_CNT);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The SDK is initialized before the CallbackManager is created.
        FacebookSdk.sdkInitialize(getContext());
        mCallbackManager = CallbackManager.Factory.create();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Restores the paging token only while loaded items are still held; otherwise loading
        // restarts from the first page.
        if (savedInstanceState != null && mIsDataLoaded)
            mNextPageToken = savedInstanceState.getString("NEXTPAGETOKEN");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook callback manager so a login started by getPhotos can
        // complete.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved even when null; onActivityCreated uses it only if data is still held.
        outState.putString("NEXTPAGETOKEN", mNextPageToken);
    }

    @Override
    protected void onContentViewLayout()
    {
        super.onContentViewLayout();

        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Example: first visible position 27 plus 12 attached children = 39 == 39 items,
                // so the next page loads if not already loading and a token exists.
                int visibleItemCount = getLayoutManager().getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                int firstVisibleItem;
                if (getLayoutManager() instanceof LinearLayoutManager)
                    firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                else if (getLayoutManager() instanceof GridLayoutManager)
                    firstVisibleItem = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                else
                    return;

                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (totalItemCount > 0 && (lastInScreen == totalItemCount) && !mIsLoading
                        && !TextUtils.isEmpty(mNextPageToken))
                    load();
            }
        });

        ((FacebookPhotoAdapter) getAdapter()).setOnItemClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!mIsDataLoaded)
            load();
    }

    @Override
    public void onStop()
    {
        // Stops the shared controller whenever the fragment leaves the screen; if nothing has
        // loaded yet, onStart loads again.
        FacebookController.getInstance(getContext()).stop();
        super.onStop();
    }

    private void close()
    {
        // Closes either the HomeActivity's top content or the enclosing dialog; any other host is
        // left open.
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).closeTopContentFragment();
        else
        {
            if (getParentFragment() != null && getParentFragment() instanceof DialogFragmentBase)
            {
                ((DialogFragmentBase) getParentFragment()).dismiss();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Leaving without a selection counts as cancellation for a FacebookPhotoDialog parent.
        if (getParentFragment() instanceof FacebookPhotoDialog && mFacebookPhotoSelected == null)
        {
            OnFacebookPhotoSelectListener listener = (OnFacebookPhotoSelectListener) getParentFragment();
            listener.onCancelled();
        }
    }

    @Override
    protected void onRetryClicked()
    {
        // Retry restarts from the first page, which also brings back the full loading indicator.
        mNextPageToken = null;
        load();
    }

    private void load()
    {
        mIsLoading = true;
        // The full loading view appears only for the first page; later pages load behind the
        // visible grid.
        if (mNextPageToken == null)
            showLoading();
        // Listeners are re-registered on the shared controller for every request; each page asks
        // for 15 photos.
        FacebookController.getInstance(getContext()).setOnConnectListener(this).setOnPhotoLoadListener(this)
                .getPhotos(this, mCallbackManager, 15, mNextPageToken);
    }

    @Override
    public void onCancelled()
    {
        mIsLoading = false;
        close();
    }

    @Override
    public void onConnected()
    {

    }

    @Override
    public void onNetworkError()
    {
        mIsLoading = false;
        showNetworError();
    }

    @Override
    public void onNoFacebookPermission()
    {
        mIsLoading = false;
        // A missing permission shows the error view only when nothing is listed.
        if (getAdapter().getItemCount() == 0)
            showNetworError();
    }

    @Override
    public void onSuccess(String nextPageToken, ArrayList<FacebookPhoto> items)
    {
        mIsLoading = false;
        mIsDataLoaded = true;
        // The new token replaces the old one; a null token ends paging.
        mNextPageToken = nextPageToken;
        // An empty page shows the empty state only if no earlier page added items.
        if (items.size() > 0)
        {
            showList();
            getAdapter().addAll(items, true);
        } else
        {
            if (getAdapter().getItemCount() == 0)
                showEmpty();
        }
    }

    @Override
    public void onFailed()
    {
        mIsLoading = false;
        // With items already shown, failure is a toast instead of replacing the grid with an error
        // view.
        if (getAdapter().getItemCount() == 0)
            showNetworError();
        else
            CommonUtils.showToastNetworkError(getContext());
    }

    @Override
    public void onItemClicked(FacebookPhoto photo)
    {
        // Recording the choice stops onDestroyView from reporting a cancellation.
        mFacebookPhotoSelected = photo;
        if (getParentFragment() instanceof FacebookPhotoDialog)
        {
            OnFacebookPhotoSelectListener listener = (OnFacebookPhotoSelectListener) getParentFragment();
            listener.onFacebookPhotoSelected(photo.getSource());
        }
    }

    /**
     * Implemented by the parent FacebookPhotoDialog, which receives the chosen photo's source URL
     * or a cancellation.
     */
    public interface OnFacebookPhotoSelectListener
    {
        void onCancelled();

        void onFacebookPhotoSelected(String url);
    }
}
