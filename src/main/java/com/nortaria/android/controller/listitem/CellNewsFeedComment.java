/*
 * Renders one comment row of a news-feed comment list and lets the signed-in member delete their
 * own comments. ListAdapter creates this writer for HTTP_NEWSFEED_COMMENT and calls display for
 * each row with a view whose tag is a ListCellWrapper. display fills the member name, formatted
 * date, comment text and rounded photo, and makes the photo open that member's profile. Deleting
 * goes through a confirmation dialog, a loading overlay and an HTTP request. On the success code
 * the row is removed and the adapter's data object receives the server's new total.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.FragmentNewsfeedComment;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellNewsFeedComment extends AbsCellWriter {
	Context context;
	ListAdapter adapter;

	public CellNewsFeedComment(Context c, ListAdapter adapter) {
		super(c, adapter);
		this.context = c;
		this.adapter = adapter;
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}

	@Override
	public void display(AdapterView<?> parent, final int position, View convertView) {
		// All seven keys must be present: a missing one throws JSONException at that read and
		// skips the rest of display, so a recycled row can keep what an earlier row put in it.
		JSONObject json = adapter.getItem(position);
		try {
			final String feed_id = json.getString("feed_id");
			final String comment_id = json.getString("comment_id");
			String comment = json.getString("comment");
			String date = json.getString("date");
			// Captured by the click listeners below, and compared with User.getUserIDX() to decide
			// whether the delete control is shown.
			final long mem_idx = json.getLong("mem_idx");
			String mem_photo = json.getString("mem_photo");
			String mem_name = json.getString("mem_name");

			// The tag was attached by ListAdapter.getView when the row was inflated.
			ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

			wrapper.getNameView().setText(mem_name);
			wrapper.getSubTitleView().setText(DateUtils.getDefaultDisplayDateFormat(date));
			wrapper.getSummaryView().setText(comment);
			ImageLoadController.loadRounded(this.context, mem_photo, CommonUtils.getUserDefaultProfilePhoto(this.context, true), wrapper.getPicView());

			wrapper.getPicView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NaviUtils.showUserInfo(context, mem_idx);
				}
			});
			
			// Looked up directly rather than through the wrapper, so this search runs on every
			// display.
			Button btnDelete = (Button)convertView.findViewById(R.id.btnDelete);
			
			// only the author of the comment may delete it
			if(mem_idx == User.getUserIDX()){
				wrapper.getViewGroup1().setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				// The listener is replaced on every display, so a recycled row deletes the comment
				// it now shows, not the one it showed before.
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteComment(adapter, position, feed_id, comment_id);
						
					}
				});
			} else {
				// Rows are recycled, so the group has to be set back to GONE here; otherwise a row
				// that last showed the member's own comment would keep it visible.
				wrapper.getViewGroup1().setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutResource(int position) {
		return R.layout.row_newsfeed_comment;
	}

	/**
	 * The adapter's context is cast to AppCompatActivity for its fragment manager, so this adapter
	 * must be built with an AppCompatActivity context.
	 */
	private void deleteComment(final ListAdapter adapter, final int position, final String feed_id, final String comment_id) {
		final Context context = adapter.getContext();
		CommonUtils.showConfirmDialog(context, context.getString(R.string.dialog_title_confirm), context.getString(R.string.dialog_message_delete_comment), new CommonUtils.ConfirmDialogResultListener() {
			@Override
			public void onClick(boolean result) {
				// A false result, meaning the dialog was not confirmed, sends nothing.
				if(result) {
					CommonUtils.showLoading(((AppCompatActivity)context).getSupportFragmentManager(), "", false);
					// Sends feed_id and comment_id with a GET request; the loading overlay is
					// hidden in both onSuccess and onFailed.
					new HttpRequest<JSONObject>(context, R.string.url_newsfeed_comment_del, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject root) {
							CommonUtils.hideLoading(((AppCompatActivity)context).getSupportFragmentManager());
							
							try {
								// A result matching neither integer resource leaves the list
								// unchanged and shows no message.
								int resultCode = root.getInt("result");
								if(resultCode == context.getResources().getInteger(R.integer.result_code_newsfeed_comment_del)) {
									// 삭제 성공
									if(adapter.getCount() > 0) {
										// Removes the object found at the position captured when
										// the row was displayed, then redraws the list.
										adapter.remove(adapter.getItem(position));
										adapter.notifyDataSetChanged();
										// data is the object given to ListAdapter's constructor;
										// in this mode it must be null or implement the fragment's
										// listener. A missing "total" throws after the row is
										// already removed.
										if(adapter.getData() != null) {
											((FragmentNewsfeedComment.NewsFeedCommentListener)adapter.getData()).onTotalCountChanged(root.getInt("total"));
										}
									}
								} else if (resultCode == context.getResources().getInteger(R.integer.result_code_music_comment_del_fail)) {
									// 삭제 실패
									Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed() {
							CommonUtils.hideLoading(((AppCompatActivity)context).getSupportFragmentManager());
							// A failed request leaves the list as it was and shows the network
							// error message.
							Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
						}
					})	.addParam("feed_id", feed_id)
						.addParam("comment_id", comment_id)
						.get();
				}
			}
		});
	}

	@Override
	public void clear() {
	}

	@Override
	public void refreshSection() {
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void clearSection() {
	}
}
