/*
 * Lets the user pick one of their uploaded Facebook photos and returns its source URL to the
 * calling activity. onCreate sets up a four-column grid and calls checkSession, which opens a read
 * session asking for user_photos, or reuses an open one, and then calls loadList. loadList fetches
 * 20 photos per Graph API request and appends them to ListAdapter. The scroll listener requests
 * the next page, using the cursor saved from the previous response, when the last item comes into
 * view and hasMore is set. isLoading keeps at most one request in flight.
 */
package com.nortaria.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.widget.SQImageView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotos extends AppCompatActivity {
    /**
     * Only this read permission is requested, and the open callback checks that all of it was
     * granted.
     */
    private final List<String> permissions = Arrays.asList("user_photos");
    /**
     * Starts at 1 and grows with each scroll-triggered load; it is read only to clear the list
     * when page 1 arrives into an existing adapter.
     */
    private int page;
    private boolean isLoading;
    private ListAdapter listAdapter;
    GridView mGridView;
    final short mColumnCount = 4;
    private boolean hasMore = false;
    /**
     * Paging cursor sent as the "after" parameter: empty for the first request, and reset to empty
     * when the last page is reached.
     */
    private String mNextPageToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mGridView = new GridView(this);
        mGridView.setNumColumns(mColumnCount);
        setContentView(mGridView);

        page = 1;
        isLoading = false;
        // Event
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Loads more only when the grid's last item is on screen, no request is in flight
                // and the previous response reported a next page. visibleItemCount > 0 skips calls
                // made before any items exist.
                if (visibleItemCount > 0 && lastInScreen == totalItemCount && !isLoading && hasMore) {
                    page++;
                    loadList();
                }

            }
        });

        checkSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Activity event callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the active Session so the login flow it started can finish; a
        // cancel closes the picker without setting a result.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            checkSession();
        } else {
            // Cancel work.
            finish();
        }
    }

    private void checkSession() {
        Session session = Session.getActiveSession();
        // A closed session can't be reopened, so a new one replaces it.
        if (session == null || session.isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
        }

        if (!session.isOpened()) {
            // Open the session first because it is not opened yet.
            session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(
                    new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            // Only an opened session goes on to loading. Missing permissions end
                            // the picker with an empty URL through sendResult.
                            if (session.isOpened()) {
                                if (session.getPermissions().containsAll(permissions)) {
                                    // Permissions granted.
                                    loadList();
                                } else {
                                    // Not accepted permissions.
                                    sendResult("");
                                }
                            }
                        }
                    }));
        } else {
            // Load the photo list.
            loadList();
        }
    }

    /**
     * Load image list.
     */
    private void loadList() {
        // Guards against overlapping requests; the flag is cleared only after a response is
        // handled without error.
        if (isLoading == false) {
            isLoading = true;
            setSupportProgressBarIndeterminateVisibility(true);

            // Execute.
            Bundle params = new Bundle();
            // Asks for the page after the saved cursor, 20 items, with only the source field,
            // which getView reads as the image URL.
            params.putString("after", mNextPageToken);
            params.putInt("limit", 20);
            params.putString("fields", "source");
            Request request = new Request(Session.getActiveSession(),
                    "/v2.2/me/photos/uploaded", params, HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            try {
                                JSONObject json = new JSONObject(response.getRawResponse());
                                JSONArray jArray = json.getJSONArray("data");
                                // The adapter is created on the first response and reused
                                // afterwards. A later page-1 response clears it; otherwise new
                                // items are appended.
                                if (listAdapter == null) {
                                    // Create listadapter.
                                    listAdapter = new ListAdapter(getApplicationContext());
                                } else if (page == 1) {
                                    // Clear list.
                                    listAdapter.clear();
                                }
                                /*
                    Manage data.
                     */
                                listAdapter.addAll(jArray);

                                // Check next page.
                                if (json.has("paging") && json.getJSONObject("paging").has("next")) {
                                    // A next link means another page exists; its cursor comes from
                                    // paging.cursors.after and feeds the next loadList.
                                    hasMore = true;
                                    mNextPageToken = json.getJSONObject("paging").getJSONObject("cursors").getString("after");
                                } else {
                                    hasMore = false;
                                    mNextPageToken = "";
                                }

                                // The grid gets the adapter only once; later pages reach it
                                // through the adapter's change notification.
                                if (mGridView.getAdapter() == null) {
                                    mGridView.setAdapter(listAdapter);
                                }
                            } catch (JSONException e) {
                                // A JSON error, or a null value anywhere in handling, ends the
                                // picker with a network error toast instead of showing a partial
                                // list.
                                e.printStackTrace();
                                CommonUtils.hideLoading(getSupportFragmentManager());
                                CommonUtils.showToastNetworkError(FacebookPhotos.this);
                                finish();
                                return;
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                                CommonUtils.hideLoading(getSupportFragmentManager());
                                CommonUtils.showToastNetworkError(FacebookPhotos.this);
                                finish();
                                return;
                            }

                            CommonUtils.hideLoading(getSupportFragmentManager());
                            isLoading = false;
                            setSupportProgressBarIndeterminateVisibility(false);

                        }
                    });

            request.executeAsync();
        }
    }

    /**
     * Return result.
     *
     * String URL
     */
    public void sendResult(String url) {
        // Returns RESULT_OK with the URL in the "URL" extra; an empty string means the permission
        // was refused.
        Intent result = new Intent();
        result.putExtra("URL", url);
        setResult(RESULT_OK, result);
        onBackPressed();
    }

    class ListAdapter extends ArrayAdapter<JSONObject> {
        Context mContext;

        public ListAdapter(Context context) {
            // The resource id is unused because getView builds its own image views.
            super(context, -1);
            mContext = context;
        }

        /**
         * Auto-notify is off while adding, so the grid refreshes once per page.
         * ArrayAdapter.notifyDataSetChanged turns auto-notify back on. A null array adds nothing,
         * and a non-object element throws JSONException to the request callback.
         */
        public void addAll(JSONArray items) throws JSONException {
            // Do not notify for each item.
            setNotifyOnChange(false);
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    add(items.getJSONObject(i));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; a new one is a center-cropped SQImageView.
            if (convertView == null) {
                convertView = new SQImageView(mContext);
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Set values to the view.
            JSONObject item = getItem(position);
            try {
                final String url = item.getString("source");
                ImageLoadController.load(getContext(), url, ((ImageView) convertView));
                // The click listener is set on every bind, so a recycled view returns the URL of
                // the item it now shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendResult(url);
                        finish();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
