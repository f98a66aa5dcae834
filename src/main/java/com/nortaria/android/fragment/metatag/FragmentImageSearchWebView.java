/*
 * Loads an image search results page in a WebView for a query built from the artist and title, and
 * collects the page's loaded resources that pass an extension and domain filter into a horizontal
 * thumbnail strip. onContentViewCreated wires the views and the WebViewClient, then calls search,
 * which builds the URL and loads it. During loading, onPageStarted empties the strip,
 * onLoadResource appends each accepted URL, and onPageFinished hides the strip if nothing was
 * collected. Tapping a thumbnail hands its URL to ImageSelectController and closes the fragment.
 */
package com.nortaria.android.fragment.metatag;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortaria.android.R;
import com.nortaria.android.adapters.WebViewImageSearchAdapter;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.models.ImageUrlItem;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.library.utils.UIUtils;

public class FragmentImageSearchWebView extends FragmentBase implements WebViewImageSearchAdapter.OnItemClickListener {

    private static final String mUrl = "http://www.bing.com/images/search";    // bing

    private static final String PARAM_ARTIST = "artist";
    private static final String PARAM_TITLE = "title";

    /**
     * Suffixes that mark a loaded resource as not an image; each is compared with endsWith against
     * the lowercased URL, so "app.JS" is rejected too.
     */
    private String[] preventExt = {
            ".ico", ".css", ".js", ".html", ".asp", ".php"
    };

    /**
     * Hosts whose resources are skipped; each is matched as a substring anywhere in the lowercased
     * URL, so any URL containing "bing.com", in its path or query included, is rejected.
     */
    private String[] preventDomain = {
            "google.com", "gstatic.com", "bing.com"
    };

    public FragmentImageSearchWebView() {
    }

    /**
     * Both values are read back in onCreate, so the fragment must be built through this factory
     * for getArguments to be non-null there.
     */
    public static FragmentImageSearchWebView newInstance(String artist, String title) {
        FragmentImageSearchWebView f = new FragmentImageSearchWebView();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_TITLE, title);
        bundle.putString(PARAM_ARTIST, artist);
        f.setArguments(bundle);
        return f;
    }

    private WebView mWebView;
    private RecyclerView mRecyclerView;
    private WebViewImageSearchAdapter mAdapter;
    private String mArtist;
    private String mTitle;
    private String mKeyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArtist = getArguments().getString(PARAM_ARTIST);
        mTitle = getArguments().getString(PARAM_TITLE);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_google_image_search;
    }

    /**
     * Public way to rerun the search with a new keyword; it goes through the same view-created
     * check as the initial search.
     */
    public void setKeyword(String keyword) {
        search(keyword);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        mWebView = (WebView) getView().findViewById(R.id.webView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new WebViewImageSearchAdapter(getContext());
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setBackgroundColor(UIUtils.getColorFromResource(getContext(), R.color.white));

        // Scripts on the results page are allowed to run, and every resource they fetch also
        // passes through onLoadResource below.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /*
                 * return false가 되면 웹뷰를 통해 url을 열고
                 * return true가 되면 웹뷰에서 url을 처리 하지 않는다.
                 */
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtils.log("onPageStarted");
                // Each new page load, including back navigation, empties the strip so it only
                // holds thumbnails from the current page.
                mAdapter.clear();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showHideThumbnailBar(mAdapter.getItemCount() > 0);
            }


            @Override
            public void onLoadResource(WebView view, String url) {

                // onLoadResource fires for every resource the page requests, such as scripts,
                // styles and icons, so only URLs passing isValidImageUrl become thumbnails.
                if (isValidImageUrl(url)) {
                    mAdapter.add(new ImageUrlItem(url));
                    showHideThumbnailBar(mAdapter.getItemCount() > 0);

                    // Scrolls to the newest item so each thumbnail is visible as it arrives.
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                }

                super.onLoadResource(view, url);
            }
        });


        // Example: artist "Adele" and title "Hello" give the query "Adele-Hello"; an empty or null
        // title leaves the artist alone.
        String query = mArtist;
        if (!TextUtils.isEmpty(mTitle)) {
            query += ("-" + mTitle);
        }
        search(query);
    }

    private void search(String keyword) {
        mKeyword = keyword;
        // Before the view exists only the keyword is stored, and onContentViewCreated later calls
        // search with the artist/title query, which replaces that stored keyword.
        if (mIsContentViewCreated) {
            // For "Adele-Hello" this yields the search URL with
            // "?qft=%2Bfilterui%3Aimagesize-large&q=Adele-Hello", because appendQueryParameter
            // percent-encodes '+' and ':'.
            Uri.Builder urlBuilder = Uri.parse(mUrl).buildUpon();

            // restrict results to large images
            urlBuilder.appendQueryParameter("qft", "+filterui:imagesize-large");
            urlBuilder.appendQueryParameter("q", mKeyword);

            String url = urlBuilder.build().toString();
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView's own history and only leaves the fragment when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    private boolean isValidImageUrl(String url) {
        int i;
        for (i=0; i<preventExt.length; i++) {
            if (url.toLowerCase().endsWith(preventExt[i]))
                return false;
        }

        for (i=0; i<preventDomain.length; i++) {
            if (url.toLowerCase().contains(preventDomain[i]))
                return false;
        }

        return true;
    }

    private void showHideThumbnailBar(boolean show) {
        mRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(int position) {
        ImageUrlItem item = mAdapter.getItem(position);
        // Only one URL is known for a scraped image, so it is passed as both the thumbnail and the
        // large image.
        ImageSelectController.getInstance().onImageSelected(item.getUrl(), item.getUrl());
        getHomeActivity().closeTopContentFragment();
    }
}
