/*
 * Lists music comments, each showing the author's name, formatted date, text and a rounded profile
 * photo, and shows the delete controls only on the signed-in user's own comments. A click is
 * routed by the id of the clicked view. The delete button goes through a login check, a
 * confirmation dialog, a loading dialog and an HTTP GET to the comment delete endpoint. Any other
 * click opens the author's profile. The adapter's Context is cast to AppCompatActivity for the
 * login check and the loading dialog, so it must be one.
 */
package com.nortaria.android.adapters.musicview;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.music.MusicComment;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 뮤직 댓글 어댑터 (뮤직뷰)
 * <p>
 */
public class MusicViewCommentAdapter extends RecyclerViewAdapterBase<MusicComment, MusicViewCommentAdapter.ViewHolder> {

	public MusicViewCommentAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(final ViewHolder holder, final int position) {
		final MusicComment comment = getItem(position);
		holder.mTxtName.setText(comment.getMemName());
		holder.mSubTitleView.setText(DateUtils.getDefaultDisplayDateFormat(comment.getDate()));
		holder.mTxtSummary.setText(comment.getComment());
		// Loads the member photo with rounding and falls back to the default profile image.
		ImageLoadController.loadRounded(getContext(),
				comment.getMemPhoto(),
				CommonUtils.getUserDefaultProfilePhoto(getContext(), true),
				holder.mPicView);
		// Owner check compares the comment's member index with the current user's; visibility is
		// set in both branches because recycled holders keep the previous row's state.
		if(comment.getMemIdx() == User.getUserIDX()) { //내가쓴 comment면 삭제버튼 노출
			holder.mViewGroup.setVisibility(View.VISIBLE);
		} else {
			holder.mViewGroup.setVisibility(View.GONE);
		}
	}

	@Override
	public int getViewType(int position) {
		// Every row uses the same single view type and layout.
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_music_comment;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		MusicComment comment = getItem(position);
		// The holder forwards delete button taps here as well as row taps, so the clicked view's
		// id decides between deleting and opening the profile.
		if(v.getId() == R.id.btnDelete) {
			deleteComment(comment);
		} else {
			NaviUtils.showUserInfo(getContext(), comment.getMemIdx());
		}
	}

	/**
	 * 코멘트 삭제
	 *
	 * @param comment
	 */
	private void deleteComment(final MusicComment comment) {
		// Nothing happens unless checkLogin passes; only a positive answer in the confirmation
		// dialog starts the request.
		if(User.checkLogin((AppCompatActivity) getContext())) {
			CommonUtils.showConfirmDialog(getContext(), getContext().getString(R.string.dialog_title_confirm), getContext().getString(R.string.dialog_message_delete_comment), new CommonUtils.ConfirmDialogResultListener() {
				@Override
				public void onClick(boolean result) {
					if(result) {
						// The loading dialog is shown before the request and hidden in both
						// onSuccess and onFailed, so every finished request dismisses it.
						CommonUtils.showLoading(((AppCompatActivity)getContext()).getSupportFragmentManager() , "", false);
						new HttpRequest<>(getContext(), R.string.url_music_comment_del, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
							@Override
							public void onSuccess(JSONObject root) {
								CommonUtils.hideLoading(((AppCompatActivity)getContext()).getSupportFragmentManager());
								try {
									int result = root.getInt("result");
									// The server's result code is compared with two codes stored
									// as integer resources; any other code is ignored without
									// feedback.
									if(result == getContext().getResources().getInteger(R.integer.result_code_music_comment_del)) {
										// The comment is removed from the list only after the
										// server confirms the deletion, and the response's total
										// becomes the new comment count.
										remove(comment);
										int total = root.getInt("total");
										Bundle bundle = new Bundle();
										bundle.putLong("ID", comment.getId());
										bundle.putInt("CNT", total);
										// Broadcasts the music id and the updated comment count so
										// other screens can refresh their counts.
										BroadcastController.sendOnMusicCommentCountUpdated(comment.getId(), total);
									} else if(result == getContext().getResources().getInteger(R.integer.result_code_music_comment_del_fail)) {
										Toast.makeText(getContext(), getContext().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// A malformed response is only logged; the list and counts
									// stay unchanged.
									e.printStackTrace();
								}
							}

							@Override
							public void onFailed() {
								CommonUtils.hideLoading(((AppCompatActivity)getContext()).getSupportFragmentManager());
								// Network failure leaves the comment in place and shows the same
								// error toast as a server-side delete failure.
								Toast.makeText(getContext(), getContext().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
							}
						})
								.addParam("music_id", comment.getId())
								.addParam("com_id", comment.getCommentId())
								.get();
					}
				}
			});
		}
	}

	public static class ViewHolder extends ViewHolderBase {
		public final TextView mTxtName;
		public final TextView mSubTitleView;
		public final TextView mTxtSummary;
		public final ImageView mPicView;
		public final Button mBtnDelete;
		public final LinearLayout mViewGroup;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mTxtName = (TextView) view.findViewById(R.id.txtName);
			mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
			mTxtSummary = (TextView) view.findViewById(R.id.txtSummary);
			mPicView = (ImageView) view.findViewById(R.id.picView);
			mBtnDelete = (Button)view.findViewById(R.id.btnDelete);
			mViewGroup = (LinearLayout)view.findViewById(R.id.viewGroup1);

			// Delete taps go to the base holder's click handling, which reaches onItemClick with
			// the button as the clicked view.
			mBtnDelete.setOnClickListener(this);
		}
	}
}
