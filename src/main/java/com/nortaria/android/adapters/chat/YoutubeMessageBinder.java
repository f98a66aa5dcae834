/*
 * Binds a chat message that carries a video link, showing a thumbnail, a title and a play button.
 * onViewCreated finds the views and caps the title width at the chat media dimension. bindData
 * shows a progress spinner until the thumbnail load reports back, then shows the image, and makes
 * a tap on the thumbnail open the player with the message's video id.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;
import com.squareup.picasso.Callback;

public class YoutubeMessageBinder extends AbsMessageBinderBase {
	private ProgressBar progressBar;
	private ImageView imageView;
	private TextView textView;
	private ImageButton imageButton;
	
	@Override
	protected void onViewCreated(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		imageView = (ImageView) view.findViewById(R.id.photoView);
		textView = (TextView) view.findViewById(R.id.txtTitle);
		imageButton = (ImageButton) view.findViewById(getPlayButtonId());
		float width = UIUtils.getDimensPixel(view.getContext(), R.dimen.chat_media_size);
		
		textView.setMaxWidth((int)(width));
		
	}
	
	public ImageButton getImageButton() {
		return imageButton;
	}
	
	public static int getPlayButtonId() {
		return R.id.btnPlay;
	}
	
	@Override
	protected int getMessageViewLayout() {
		return R.layout.list_item_chat_message_youtube;
	}
	
	@Override
	public void bindData(final Context context, final ChatMessage msg) {
		// The spinner is shown and the image hidden first, so the image stays hidden until the
		// loader calls back.
		progressBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		
		ImageLoadController.load(context, msg.getYoutubeData().getThumbUrl(), imageView, new Callback() {
			
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onError() {
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
		});
		
		// Each bind sets a new listener and replaces the earlier one, so a tap always uses the
		// message from the most recent bind.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviUtils.showYoutubePlayer(context, msg.getYoutubeData().getId());
			}
		});
		
		textView.setText(msg.getMessage());
		
		
	}

}
