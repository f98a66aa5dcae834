/*
 * Shows a three-column grid of image search results from BingImageSearchController and lets the
 * user pick one image. The keyword comes in through the fragment arguments, prefills the toolbar
 * SearchView, and is searched once the content view is laid out. Later submits and retries also go
 * through search, which records the keyword before asking the controller. The controller reports
 * back through onLoading, onLoaded and onFailed, which switch the screen between loading, list,
 * empty and network-error states. Tapping a cell hands its thumbnail and media URLs to the
 * registered OnImageSelectListener and then closes the fragment through HomeActivity.
 */
package com.nortaria.android.fragment;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.ImageSearchAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.BingImageSearchController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.BingSearchResult;
import com.nortaria.android.utils.CommonUtils;

/**
 * Bing Search Implementation
 */
public class FragmentImageSearch extends RecyclerViewFragmentBase
        implements BingImageSearchController.OnImageSearchListener,
        SearchView.OnQueryTextListener, ImageSearchAdapter.OnItemClickListener {
    /**
     * Bundle key under which newInstance stores the keyword and onCreate reads it back.
     */
    private static final String PARAM = "PARAM";

    /**
     * Last searched keyword; onRetryClicked reuses it and onCreateOptionsMenu puts it back into
     * the SearchView when the menu is rebuilt.
     */
    String mKeyword = "";

    private SearchView mSearchView;

    /**
     * Points at the most recently built fragment and is overwritten by every newInstance call.
     */
    static FragmentImageSearch mInstance;

    OnImageSelectListener mOnImageSelectListener;

    /**
     * onCreate reads the keyword with getArguments().getString, so the fragment needs the
     * arguments Bundle set here.
     */
    public static FragmentImageSearch newInstance(String keyword) {
        mInstance = new FragmentImageSearch();
        Bundle arg = new Bundle();
        arg.putString(PARAM, keyword);
        mInstance.setArguments(arg);
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKeyword = getArguments().getString(PARAM);
    }


    /**
     * Set this before the user taps a result, or the selection is not delivered; the tap still
     * closes the fragment either way.
     */
    public void setListener(OnImageSelectListener listener) {
        mOnImageSelectListener = listener;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected Theme getTheme() {
        return Theme.CUSTOM;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new GridLayoutManager(getContext(), 3);
    }

    @Override
    public boolean displayToolbar() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search view, dropping items that the activity or other
        // fragments added to the menu.
        menu.clear();
        inflater.inflate(R.menu.search_view, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search_view);
        // Expanding the action view shows the search field at once instead of a collapsed search
        // icon.
        searchMenuItem.expandActionView();

        mSearchView = (SearchView) searchMenuItem.getActionView();
        // Passing false fills the field without submitting, and clearFocus keeps the keyboard from
        // opening on entry.
        mSearchView.setQuery(mKeyword, false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);

        // Links the SearchView to the hosting activity's searchable configuration from
        // SearchManager.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        mSearchView.setSearchableInfo(info);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new ImageSearchAdapter(getContext());
    }

    @Override
    protected void onContentViewLayout() {
        super.onContentViewLayout();

        // The empty view shown by showEmpty is a one-line label with msg_empty_search.
        TextView mTxtEmpty = (TextView) setEmptyView(R.layout.view_empty_message_1line).findViewById(R.id.txtLabel1);
        mTxtEmpty.setText(R.string.msg_empty_search);
        // The listener is registered before the first search so that the callbacks for that search
        // reach this fragment.
        BingImageSearchController.getInstance(getContext()).setListener(this);
        ((ImageSearchAdapter) getAdapter()).setOnItemClickListener(this);
        search(mKeyword);
    }


    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();

        CommonUtils.setLogPageView(getActivity(), "/imagesearch");
    }

    @Override
    protected void onBecomeInActive() {
        super.onBecomeInActive();
    }


    @Override
    public void onLoading() {
        showLoading();
    }

    @Override
    public void onLoaded(BingSearchResult result) {

        // A result with items replaces the adapter contents in order, so 12 results mean a clear
        // and then 12 adds; a result with zero items shows the empty view instead.
        if (result.getResults().length > 0) {
            CommonUtils.log("result:" + result.getResults().length);
            showList();
            getAdapter().clear();
            for (int i = 0; i < result.getResults().length; i++) {
                BingSearchResult.Result item = result.getResults()[i];
                getAdapter().add(item);
            }
        } else {
            showEmpty();
        }
    }

    @Override
    public void onFailed() {
        showNetworError();
    }

    /**
     * Retrying repeats the last keyword, whether it came from the arguments or from a later
     * submit.
     */
    @Override
    protected void onRetryClicked() {
        search(mKeyword);
    }

    private void search(String keyword) {
        mKeyword = keyword;
        BingImageSearchController.getInstance(getActivity()).search(keyword);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query returns false, which leaves the submit to the SearchView's default
        // handling. Otherwise the keyboard is hidden, focus is cleared, the search runs and true
        // is returned.
        boolean handled = false;
        if (!TextUtils.isEmpty(query)) {
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                mSearchView.clearFocus();
            }

            search(query);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // No search runs while typing; this only reports non-empty text as handled.
        return !TextUtils.isEmpty(newText);
    }

    @Override
    public void onItemClicked(int position) {
        // The adapter holds BingSearchResult.Result items added in onLoaded, so the cast matches
        // what was stored.
        BingSearchResult.Result result = (BingSearchResult.Result) getAdapter().getItem(position);
        if (mOnImageSelectListener != null) {
            mOnImageSelectListener.onSelected(result.thumbnail.url, result.mediaUrl);
        }
        ((HomeActivity) getActivity()).closeCurrentContentFragment();
    }

    /**
     * Receives the thumbnail URL first and then the full media URL of the chosen result.
     */
    public interface OnImageSelectListener {
        void onSelected(String thumbnailUrl, String mediaUrl);
    }
}
