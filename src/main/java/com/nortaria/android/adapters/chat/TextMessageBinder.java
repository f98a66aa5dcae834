/*
 * Binds a plain text chat message: the text view is looked up once when the view is created, and
 * each bind shows the message with its leading and trailing whitespace removed.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.models.chat.ChatMessage;

public class TextMessageBinder extends AbsMessageBinderBase {
	private TextView txtMessage;

	@Override
	protected int getMessageViewLayout() {
		return R.layout.list_item_chat_message_text;
	}

	@Override
	protected void onViewCreated(View view) {
		txtMessage = (TextView) view.findViewById(R.id.txtMessage);
	}

	@Override
	public void bindData(Context context, ChatMessage msg) {
		// trim() needs a non-null message; for example, "  hi\n" is shown as "hi".
		txtMessage.setText(msg.getMessage().trim());
	}

}
