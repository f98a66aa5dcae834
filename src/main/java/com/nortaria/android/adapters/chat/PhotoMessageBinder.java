/*
 * Shows a photo chat message inside the view stub of a chat row. ChatRoomAdapter's holders create
 * it, let it find its progress bar and image view once the stub is inflated, and then call
 * bindData for each message. The adapter reads the image view's id statically to detect photo
 * clicks.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.chat.ChatMessage;
import com.squareup.picasso.Callback;

public class PhotoMessageBinder extends AbsMessageBinderBase {

    private ProgressBar progressBar;
    private ImageView imageView;

    @Override
    protected void onViewCreated(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        imageView = (ImageView)view.findViewById(getImageViewId());

    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Static so onItemClick can compare a clicked view's id without needing a binder instance.
     */
    public static int getImageViewId(){
        return R.id.photoView;
    }

    @Override
    protected int getMessageViewLayout() {
        return R.layout.list_item_chat_message_photo;
    }

    @Override
    public void bindData(Context context, ChatMessage message) {


        // Status S or F sets the image directly from the file URI with no progress indicator; any
        // other status loads it through ImageLoadController.
        if(message.getStatus().equals("S") || message.getStatus().equals("F")) {

            imageView.setImageURI(Uri.parse(message.getFile()));

        }else {
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the image's space in the layout while the progress
            // bar shows.
            imageView.setVisibility(View.INVISIBLE);
            ImageLoadController.load(SharyApplication.getContext(), message.getFile(), imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // Success and error restore the same visibility, so a failed load still leaves
                    // the image view shown and the spinner hidden.
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }


    }
}
