/*
 * Lists chat rooms in the home inbox, with the room name, the date of its last message, a preview
 * of that message, a photo and an unread badge. Tapping a row opens the chat. A long press asks
 * for confirmation, then removes the row from the adapter and the room from ChatRoomController.
 * The ViewHolder registers itself as the row's long-click listener, so the delete path starts with
 * the holder.
 */
package com.nortaria.android.adapters.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

public class HomeInboxAdapter extends RecyclerViewAdapterBase<ChatRoom, HomeInboxAdapter.ViewHolder> {

	public HomeInboxAdapter(Context context) {
		super(context);
	}

	@Override
	protected void onItemClick(View v, final int position, boolean isLongClick) {
		final ChatRoom chatRoom = getItem(position);
		// On a long press, nothing is removed until the user confirms the dialog; cancelling
		// leaves both the list and the stored room unchanged.
		if (isLongClick) {
			CommonUtils.showConfirmDialog(getContext(), getContext().getString(R.string.dialog_title_confirm), getContext().getString(R.string.dialog_message_delete_inbox), new CommonUtils.ConfirmDialogResultListener() {

				@Override
				public void onClick(boolean result) {
					if (result) {
						// The row is removed by the position captured when the press happened, and
						// the room by its id, so the stored room goes away even if the list has
						// shifted.
						remove(position);
						ChatRoomController.getInstance().removeRoom(chatRoom.getRoomId());
					}
				}
			});
		} else {
			// The cast requires the adapter to be built with a HomeActivity context, or it throws
			// ClassCastException.
			NaviUtils.showChat((HomeActivity) getContext(), chatRoom);
		}
	}

	@Override
	public int getViewType(int position) {
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_inbox;
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder viewHolder, int position) {
		ChatRoom chatRoom = getItem(position);
		// Every bound room needs a last message, because both the summary date and the preview are
		// read from it.
		ChatMessage lastMessage = chatRoom.getLastMessage();
		viewHolder.mTitleView.setText(chatRoom.getName());
		viewHolder.mSummaryView.setText(DateUtils.getDefaultDisplayDateFormat(chatRoom.getLastMessage().getDate()));

		// Types "0", "1", "2" and "4" preview the message text itself, and type "3" shows a photo
		// placeholder string. For any other type, this bind leaves the subtitle unchanged.
		if (lastMessage.getType().equals("1")) {
			viewHolder.mSubTitleView.setVisibility(View.VISIBLE);
			viewHolder.mSubTitleView.setText(lastMessage.getMessage());
		} else if (lastMessage.getType().equals("0")) {
			viewHolder.mSubTitleView.setVisibility(View.VISIBLE);
			viewHolder.mSubTitleView.setText(lastMessage.getMessage());
		} else if (lastMessage.getType().equals("2")) {
			viewHolder.mSubTitleView.setVisibility(View.VISIBLE);
			viewHolder.mSubTitleView.setText(lastMessage.getMessage());
		} else if (lastMessage.getType().equals("4")) {
			viewHolder.mSubTitleView.setVisibility(View.VISIBLE);
			viewHolder.mSubTitleView.setText(lastMessage.getMessage());
		} else if (lastMessage.getType().equals("3")) {
			viewHolder.mSubTitleView.setVisibility(View.VISIBLE);
			viewHolder.mSubTitleView.setText(getContext().getString(R.string.notification_message_photo));
		}

		// Group rooms always get the default picture, as do rooms whose photo is null or empty.
		if (chatRoom.getPhoto() != null && !chatRoom.getPhoto().equals("") && !chatRoom.isGroup()) {
			ImageLoadController.loadRounded(getContext(), chatRoom.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true),
					viewHolder.mImageView1);
		} else {
			ImageLoadController.loadRounded(getContext(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.mImageView1);
		}

		// The unread badge shows the count only when it is positive; zero or a negative value
		// hides it.
		if (chatRoom.getBadge() > 0) {
			viewHolder.mBadgeView.setVisibility(View.VISIBLE);
			viewHolder.mBadgeView.setText(String.valueOf(chatRoom.getBadge()));
		} else {
			viewHolder.mBadgeView.setVisibility(View.GONE);
		}
	}

	@Override
	protected HomeInboxAdapter.ViewHolder getViewHolder(ViewGroup parent, int viewType, View view) {
		return new ViewHolder(view, this);
	}

	/**
	 * Holds the inbox row's views, looked up once when the holder is created.
	 */
	public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
		public final TextView mTitleView;
		public final TextView mSubTitleView;
		public final TextView mSummaryView;
		public final TextView mBadgeView;
		public final ImageView mImageView1;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			mTitleView = (TextView) view.findViewById(R.id.txtTitle);
			mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
			mSummaryView = (TextView) view.findViewById(R.id.txtSummary);
			mBadgeView = (TextView) view.findViewById(R.id.txtBadge);
			mImageView1 = (ImageView) view.findViewById(R.id.picView);

			// Makes the holder itself handle long presses on the whole row, which is the input the
			// delete confirmation depends on.
			itemView.setOnLongClickListener(this);
		}
	}
}
