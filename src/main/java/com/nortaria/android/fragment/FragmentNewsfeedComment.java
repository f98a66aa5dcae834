/*
 * Lists the comments of one newsfeed entry and posts new comments from the signed-in user.
 * newInstance puts the feed id, owner id and layout resources into the arguments and keeps the
 * listener on the instance. onActivityCreated reads the ids, attaches a ListAdapter if the list
 * has none, and loads comments from the server. Sending posts the trimmed text. When the result
 * code matches, the new comment is built locally, appended to the adapter, and the listener
 * receives the new total. A header view can be queued before the list exists and is attached in
 * onViewCreated.
 */
package com.nortaria.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nortaria.android.R;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.HttpReverseListFragment;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNewsfeedComment extends HttpReverseListFragment {
	NewsFeedCommentListener mListener;
	Button btnLoadPrevious,btnSend;
	ProgressBar progressMore;
	View mPendingHeaderView;
	ListAdapter mAdapter;
	boolean isLoading = false;
	int page = 1;
	String feed_id;
	long owner_id;
	
	public static FragmentNewsfeedComment newInstance(String feed_id,long owner_id,NewsFeedCommentListener listener) {
		Bundle b = new Bundle();
		b.putInt("LAYOUT_RESOURCE", R.layout.listview_comment);
		b.putInt("LAYOUT_HEADER_MORE", R.layout.row_more_newsfeed_comment);
		b.putString("feed_id", feed_id);
		b.putLong("owner_id", owner_id);

		FragmentNewsfeedComment f = new FragmentNewsfeedComment();
		f.setArguments(b);
		// The listener is kept in a field, not in the bundle, so a fragment the system recreates
		// has no listener, and the null check on mListener then skips the count callback.
		f.setListener(listener);

		return f;
	}
	
	private void setListener(NewsFeedCommentListener listener) {
		this.mListener = listener;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		btnSend = (Button)getView().findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(User.checkLogin((AppCompatActivity)getActivity())) {
					send();
				}
			}
		});
				
		// Attaches a header that was passed to shouldAddHeaderView before the list view existed.
		if(mPendingHeaderView != null)
			getListView().addHeaderView(mPendingHeaderView);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getArguments();
		if(b != null) {
			feed_id = b.getString("feed_id");
			owner_id = b.getLong("owner_id");
		}

		// An adapter is created and attached only when the list does not already have one.
		if(getListView().getAdapter() == null) {
			mAdapter = new ListAdapter(getActivity(),ListAdapter.ListMode.HTTP_NEWSFEED_COMMENT,mListener);
			getListView().setAdapter(mAdapter);
		}

		Bundle params = new Bundle();
		params.putString("feed_id", feed_id);

		// Requests the current page, starting at 1, with feed_id as the only parameter.
		load(getString(R.string.url_newsfeed_comment_list), params, mAdapter, page, 15);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies every argument, including feed_id, owner_id and the layout ids, into the saved
		// state.
		outState.putAll(getArguments());
	}

	@Override
	public void onLoadSuccess(JSONObject root) {
		super.onLoadSuccess(root);
	}

	@Override
	public void onLoadFail() {
		super.onLoadFail();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The cell controller gets the raw list position and decides what the click does.
		mAdapter.getCellController().onClick(l, v, position);
	}
	
	/**
	 * Call this before the view is created; addHeaderView below needs the list view to exist
	 * already.
	 */
	public void shouldAddHeaderView(View view) {
		mPendingHeaderView = view;
	}
		
	public void addHeaderView(View view) {
		getListView().addHeaderView(view);
	}
	
	private void send() {
		final EditText txtComment = (EditText)getView().findViewById(R.id.txtComment);

		final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progressTextSend);

		// Empty or whitespace-only input sends nothing, and trimming means " hi " is posted as
		// "hi".
		if(!txtComment.getText().toString().trim().equals("")) {
			// The send button stays hidden until a response arrives, so it cannot be tapped again
			// while the post is in flight.
			btnSend.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			String url = getString(R.string.url_newsfeed_comment_add);

			HttpRequest<JSONObject> http = new HttpRequest<JSONObject>(url, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject root) {
					if(!isAdded())
						return;

					try {
						int result = root.getInt("result");

						// Any other result code leaves the list and count unchanged, but the input
						// is still cleared below.
						if(result == getResources().getInteger(R.integer.result_code_newsfeed_comment_add)) {
							// The new row is built locally from the server's comment_id and date
							// plus the current user's index, name and photo, so the list updates
							// without reloading.
							JSONObject j = new JSONObject();
							j.put("feed_id", feed_id);
							j.put("comment_id", root.getString("comment_id"));
							j.put("comment", txtComment.getText().toString().trim());
							j.put("mem_idx", User.getUserIDX());
							j.put("mem_name", User.getUserName());
							j.put("mem_photo", User.getPhoto());
							j.put("date", root.getString("date"));

							mAdapter.add(j);
							mAdapter.notifyDataSetChanged();

							if(mListener != null)
								mListener.onTotalCountChanged(root.getInt("total"));
						}

						// Skipped if a required key is missing, because the JSONException jumps
						// past this line and the typed text stays.
						txtComment.setText("");
					}catch(JSONException e) {
						e.printStackTrace();
					}

					btnSend.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);

					// The keyboard is hidden after every handled response, whatever the result
					// code.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
				}

				@Override
				public void onFailed() {
					if(!isAdded())
						return;

					// On failure the typed comment stays in the input so it can be sent again.
					btnSend.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);

					CommonUtils.showToastNetworkError(getActivity());
				}
			});
			http.addParam("feed_id", feed_id);
			http.addParam("owner_id", owner_id);
			http.addParam("comment", txtComment.getText().toString().trim());
			http.post();
		}
	}
	
	/**
	 * Lets the host keep its comment count in step with the total the server returns after each
	 * successful post.
	 */
	public interface NewsFeedCommentListener {
		void onTotalCountChanged(int total);
	}
}
