/*
 * Binds a music-sharing chat message into a layout with the message text, a row of accept and deny
 * buttons and a result line. onViewCreated looks up the views once and caps the message width at
 * half the screen. bindData then sets the text and decides whether the button row shows, based on
 * the share data's action code, whether the message is the user's own and whether the sharing has
 * expired. The instance getters expose the buttons, and the static id getters give their resource
 * ids, which onViewCreated also uses for its own lookup.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.nortaria.android.R;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.library.utils.UIUtils;

public class ShareMusicBinder extends AbsMessageBinderBase {
	
	private AppCompatTextView txtMessage;
	private AppCompatTextView txtResult;
	private LinearLayout buttonWrapper;
	private AppCompatButton btnAccept;
	private AppCompatButton btnDeny;
	
	@Override
	protected void onViewCreated(View view) {
		txtMessage = (AppCompatTextView) view.findViewById(R.id.txtMessage);
		txtResult = (AppCompatTextView) view.findViewById(R.id.txtResult);
		buttonWrapper = (LinearLayout) view.findViewById(R.id.buttonWrapper);
		btnAccept = (AppCompatButton) view.findViewById(getAcceptButtonId());
		btnDeny = (AppCompatButton) view.findViewById(getDenyButtonId());
		
		float width = UIUtils.getScreeWidth(view.getContext());
		// The cast truncates, so a screen width of 1080 gives a maximum of 540 pixels.
		txtMessage.setMaxWidth((int)(width*0.5));
		
	}
	
	public AppCompatButton getBtnAccept() {
		return btnAccept;
	}
	
	public AppCompatButton getBtnDeny() {
		return btnDeny;
	}
	
	public static int getAcceptButtonId() {
		return R.id.btnAccept;
	}
	
	public static int getDenyButtonId() {
		return R.id.btnDeny;
	}

	@Override
	public void bindData(Context context, ChatMessage msg) {
		txtMessage.setText(msg.getMessage());
		
		ChatMessageShareData shareData = msg.getMusicShareData();
		
		// Neither the music share data nor its action code may be null, since equals is called on
		// the code directly.
		String actionCode = shareData.getActionCode();
		// SHARE and REQUEST both show the buttons only for a message from someone else that has
		// not expired; the user's own message or an expired one hides them.
		if(actionCode.equals("SHARE")) {
			if(!msg.isMine() && !msg.isSharingExpired()) {
				buttonWrapper.setVisibility(View.VISIBLE);
			} else {
				buttonWrapper.setVisibility(View.GONE);
			}
		} else if(actionCode.equals("REQUEST")) {
			if(!msg.isMine() && !msg.isSharingExpired()) {
				buttonWrapper.setVisibility(View.VISIBLE);
			} else {
				buttonWrapper.setVisibility(View.GONE);
			} 
			
		} else if(actionCode.equals("DENY")
			|| actionCode.equals("CONNECTING") 
			|| actionCode.equals("PLAYING")
			|| actionCode.equals("SENDING") ) {
			buttonWrapper.setVisibility(View.GONE);
		} else if(actionCode.equals("REQUEST_ACCEPT") || actionCode.equals("SHARE_ACCEPT") ) {
			buttonWrapper.setVisibility(View.GONE);
		}
		
		// TextUtils.isEmpty treats both null and "" as empty, so either one hides the result line.
		if(!TextUtils.isEmpty(msg.getSharingResult())) {
			txtResult.setText(msg.getSharingResult());
			txtResult.setVisibility(View.VISIBLE);
		} else {
			txtResult.setVisibility(View.GONE);
		}
				
	}
	
	@Override
	protected int getMessageViewLayout() {
		return R.layout.list_item_chat_message_music_share;
	}

}
