/*
 * Alerts the user to an arriving chat message, but only while the chat room screen is not showing.
 * It raises a system notification whose tap reopens HomeActivity in chat mode with the message
 * attached. It also shows a custom toast at the top of the screen with the sender's photo, name
 * and text. Both texts come from getMessage, which reads the current message badge count, so that
 * count must be computed before showAlert is called.
 */
package com.nortaria.android.controller.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.badge.BadgeController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class ChatNotificationManager {

	public static void showAlert(ChatMessage chatMessage){

		// isShow is a static flag on the chat room fragment; while it is true, no notification or
		// toast appears.
		if(!ChatRoomContainerFragment.isShow){
			showNotificationAlert(chatMessage);
			showToastAlert(chatMessage);
		}
	}

	public static void hide(){
		NotificationUtil.cancel(SharyApplication.getContext());
	}

	private static void showNotificationAlert(ChatMessage chatMessage){

		Context context		= SharyApplication.getContext();
		String message 		= getMessage(chatMessage, false);

		Bundle mBundle 		= new Bundle();
		mBundle.putString("kind", "msg");
		mBundle.putParcelable("data", chatMessage);

		Intent mIntent = new Intent(context, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP lets an existing HomeActivity in the task receive the intent
		// instead of a new copy being stacked on top.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtras(mBundle);
		// Sends the enum ordinal rather than the value, so the receiver must map it back using the
		// same enum order.
		mIntent.putExtra("MODE", NaviUtils.HomeInitMode.CHAT.ordinal());

		NotificationUtil.show(context, mIntent, chatMessage.getSenderName(), message);
	}

	@SuppressWarnings("deprecation")
	private static void showToastAlert(ChatMessage chatMessage){

		Context context		= SharyApplication.getContext();
		String message 		= getMessage(chatMessage, true);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.chat_toast_view, null);

		ImageView picView = (ImageView) view.findViewById(R.id.picView);
		TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
		TextView txtName = (TextView) view.findViewById(R.id.txtName);

		// Loads the sender's photo rounded into picView, with the default profile photo as the
		// fallback image.
		ImageLoadController.loadRounded(SharyApplication.getContext(), CommonUtils.getUserPhotoUrl(context, chatMessage.getSenderId()), CommonUtils.getUserDefaultProfilePhoto(context, true), picView);

		txtName.setText(chatMessage.getSenderName());
		txtMessage.setText(message);

		Toast toast = new Toast(context);
		// A vertical margin of 0.1 is a fraction of the screen height and pushes the toast down
		// from the top edge.
		toast.setMargin(0f, 0.1f);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	/**
	 * A type "3" message always yields the photo string. Otherwise a notification with a badge
	 * above 1 gets the summary string formatted with the count, and every other case gets the raw
	 * text. Example: with a badge of 4 and a text message, the notification reads
	 * notification_messages with 4, while the toast shows the message itself.
	 */
	private static String getMessage(ChatMessage chatMessage, boolean isToast){

		int badgeNum = BadgeController.getInstance().getMessageBadgeCount();
		return chatMessage.getType().equals("3") ? 
				SharyApplication.getContext().getString(R.string.notification_message_photo) : 
				(!isToast && badgeNum > 1 ? 
						SharyApplication.getContext().getString(R.string.notification_messages, badgeNum) : 
							chatMessage.getMessage());
	}
}
