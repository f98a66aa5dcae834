/*
 * Searches videos over HTTP as the user types and lists the results, loading further pages as the
 * list is scrolled to its end. Text edits and the Enter key go through search(), which waits one
 * second and restarts that wait on each call; nextPage() does the same with the saved page token.
 * connectYoutube tags each request with a sequence number, so only the newest response updates the
 * shared paging state, the footer and the adapter. Picking a row and pressing the select button
 * passes the row's id, title and photo to the listener and dismisses the parent DialogFragment,
 * which therefore must host this fragment.
 */
package com.nortaria.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nortaria.android.R;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentYoutubeSearch extends ListFragment {
    /**
     * Read from the MODE argument. "YOUTUBE_MUSIC" picks the music list style and searches for the
     * KEY argument at start, and "YOUTUBE" shows the select button after a row click. Any other
     * value gets the search list style and neither behaviour.
     */
    String mode;
    ImageButton btnSelect;
    EditText txtKeyword;
    ProgressBar progress;
    ListAdapter adapter;
    Runnable searchRunnable;
    boolean isDestroyed = false;
    /**
     * isLoading is true from the start of a request until its own response or failure. Together
     * with hasNextPage from the last response, it gates scroll-triggered paging.
     */
    boolean isLoading = false, isFirstPage = true;
    boolean hasNextPage = false;
    YoutubeSearchListener listener;

    public static FragmentYoutubeSearch newInstance(String mode, String key, YoutubeSearchListener listener) {
        Bundle args = new Bundle();
        args.putString("MODE", mode);
        args.putString("KEY", key);

        FragmentYoutubeSearch f = new FragmentYoutubeSearch();
        f.setArguments(args);
        // The listener is kept only in a field, not in the arguments bundle. A fragment recreated
        // from its arguments has no listener, and selecting a row then just dismisses the dialog.
        f.setListener(listener);

        return f;
    }

    private void setListener(YoutubeSearchListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getString("MODE");
            key = bundle.getString("KEY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube_search, container, false);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setBackgroundResource(R.color.dialog_background_dark);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        btnSelect = (ImageButton) view.findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a row is selected; search() resets the index to -1 on every
                // new query.
                if (adapter.getSelectedIndex() >= 0) {
                    JSONObject j = adapter.getItem(adapter.getSelectedIndex());
                    // If any of the three keys is missing, the exception skips both the callback
                    // and the dismissal, leaving the dialog open.
                    try {
                        if (listener != null) {
                            listener.onSelected(
                                    j.getString("id"),
                                    j.getString("title"),
                                    j.getString("photo")
                            );
                        }
                        ((DialogFragment) FragmentYoutubeSearch.this.getParentFragment()).dismiss();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        txtKeyword = (EditText) view.findViewById(R.id.txtKeyword);

        txtKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search. Returning true keeps that key
                // event from reaching the text field.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    search();
                    return true;
                }
                return false;
            }
        });
        txtKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called for every keystroke, but search() collapses a burst of edits into one
                // request. For example, typing "abc" quickly schedules three runnables, and only
                // the one for "abc" survives the one-second wait.
                search();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        isDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With the first visible row at 3 and 7 rows visible, lastInScreen is 10. If the
                // total is also 10, the end of the list is on screen. The footer row counts toward
                // that total.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // isLoading is set only once the delayed request actually starts. Scrolling during
                // the one-second wait can call nextPage repeatedly, but each call replaces the
                // pending runnable, so one request results.
                if ((totalItemCount > 0) && (lastInScreen == totalItemCount) && !isLoading && hasNextPage) {
                    nextPage();
                }
            }
        });

        // Keeps an adapter already attached to this list instead of replacing it and its contents.
        if (getListView().getAdapter() == null) {
            if (mode.equals("YOUTUBE_MUSIC")) {
                adapter = new ListAdapter(getActivity(),
                        ListAdapter.ListMode.YOUTUBE_MUSIC,
                        null);
            } else {
                adapter = new ListAdapter(getActivity(),
                        ListAdapter.ListMode.YOUTUBE_SEARCH,
                        null);
            }
            getListView().setAdapter(adapter);
        }

        // setText also fires the text watcher, so search() runs twice here; the second call
        // replaces the first pending runnable.
        if (mode.equals("YOUTUBE_MUSIC")) {
            txtKeyword.setText(key);
            search();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        adapter.getCellController().onClick(l, v, position);

        // Only the plain YOUTUBE mode offers the select button.
        if (mode.equals("YOUTUBE")) {
            btnSelect.setVisibility(View.VISIBLE);
        }
    }

    private void search() {
        final String keyword = txtKeyword.getText().toString();
        // A new query drops any selection from the previous results, so the button stays hidden
        // until a row is clicked again.
        btnSelect.setVisibility(View.GONE);
        adapter.setSelectedIndex(-1);

        // Cancelling the pending runnable makes the delay a debounce: only the last call within
        // one second sends a request.
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // isFirstPage is set when the request starts, not when it is scheduled, because
                // the response handler reads it to choose between replacing and appending rows.
                isFirstPage = true;
                // An empty page token asks for the first page of results.
                connectYoutube(keyword, "");
            }
        };
        handler.postDelayed(searchRunnable, 1000);
    }

    private void nextPage() {
        final String keyword = txtKeyword.getText().toString();

        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                isFirstPage = false;
                // nextPageToken is read when the runnable runs, so it carries the token from the
                // newest response received by then.
                connectYoutube(keyword, nextPageToken);
            }
        };
        handler.postDelayed(searchRunnable, 1000);
    }

    String nextPageToken = "";
    String key = "";
    /**
     * Incremented for each request. A response whose captured number differs has been superseded
     * and is ignored.
     */
    int requestSeq = 0;

    @SuppressLint("InflateParams")
    private void connectYoutube(String keyword, String nextToken) {
        // When the fragment is no longer added, for example when a debounced search fires after
        // the dialog closed, no request is sent and isLoading is left unchanged.
        if (isAdded()) {
            progress.setVisibility(View.VISIBLE);

            String token = nextToken;
            final int seq = ++requestSeq;
            isLoading = true;
            String url = getString(R.string.url_youtube_search);
            // Sends up to 20 results per page with the query and page token. Both callbacks check
            // seq first, so an older request that finishes late cannot overwrite newer results or
            // clear isLoading for a request still running.
            new HttpRequest<JSONObject>(url, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A response to a superseded request is dropped.
                    if (seq != requestSeq) {
                        return;
                    }
                    isLoading = false;
                    if (isAdded()) {
                        progress.setVisibility(View.GONE);
                        try {
                            // 다음 페이지가 잇는 경우
                            if (response.has("nextPageToken")) {
                                hasNextPage = true;
                                nextPageToken = response.getString("nextPageToken");
                            } else {
                                // 없는 경우
                                hasNextPage = false;
                                nextPageToken = "";
                            }

                            // Without a next page the "more" footer is removed. With one, the
                            // footer is added only on a first page and stays in place through
                            // later pages.
                            if (!hasNextPage) {
                                if (footerView != null) {
                                    if (getListView().getFooterViewsCount() >= 1) {
                                        getListView().removeFooterView(footerView);
                                    }
                                    footerView = null;
                                }
                            } else if (isFirstPage) {
                                if (footerView == null) {
                                    // The adapter is detached before the footer is added, because
                                    // older ListView versions accept footers only before
                                    // setAdapter. It is reattached further down for first pages.
                                    if (getListView().getAdapter() != null) {
                                        getListView().setAdapter(null);
                                    }

                                    LayoutInflater inflater = (LayoutInflater) getActivity()
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    footerView = inflater.inflate(R.layout.row_more, null);
                                    getListView().addFooterView(footerView);
                                }
                            }
                            // First pages replace the list contents; later pages append to them.
                            if (isFirstPage) {
                                adapter.clear();
                            }
                            JSONArray items = response.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                // Each result is reduced to the three keys the select button
                                // reads: photo from the high thumbnail, id from videoId, and
                                // title. A missing field throws and ends the loop, keeping the
                                // rows already added.
                                JSONObject idObj = item.getJSONObject("id");
                                JSONObject snippet = item.getJSONObject("snippet");

                                String thumb_url = snippet.getJSONObject("thumbnails")
                                        .getJSONObject("high")
                                        .getString("url");

                                String id = idObj.getString("videoId");
                                String title = snippet.getString("title");

                                JSONObject j = new JSONObject();
                                j.put("photo", thumb_url);
                                j.put("id", id);
                                j.put("title", title);

                                adapter.add(j);
                            }
                            if (isFirstPage) {
                                getListView().setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    // A failure leaves hasNextPage and the token unchanged, so scrolling to the
                    // end again retries with the same token.
                    if (seq != requestSeq) {
                        return;
                    }
                    isLoading = false;
                    if (isAdded()) {
                        progress.setVisibility(View.GONE);
                    }
                }
            })
                    .addParam("key", getString(R.string.google_api_key))
                    .addParam("type", "video")
                    .addParam("part", "id,snippet")
                    .addParam("videoEmbeddable", "true")
                    .addParam("videoSyndicated", "true")
                    .addParam("q", keyword)
                    .addParam("pageToken", token)
                    .addParam("maxResults", 20)
                    .get();
        }
    }

    /**
     * The "more" row shown under the list while further pages exist; null when none is attached.
     */
    private View footerView;

    /**
     * Runs the delayed search runnables on the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler();

    public interface YoutubeSearchListener {
        void onSelected(String id, String title, String photo);
    }
}
