/*
 * Handles a like toggle for a news-feed item with two buttons: the like button toggles the user's
 * own like, and the likes button shows the total and opens a viewer. A click flips status and
 * count, redraws, notifies the listener, and then sends like, owner and feed_id to the server. A
 * reply with result 200 takes the server's status and total. A failure restores the saved values
 * and notifies the listener again. updateHandler can be called again to rebind the helper to new
 * item data.
 */
package com.nortaria.android.helper;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.NewsFeedLikeResponse;
import com.nortaria.android.utils.NaviUtils;

public class NewsFeedLikeHelper {
    private String feed_id;
    private int likeCnt;

    private String currentStatus = "";
    private Context context;
    private Button likeButton;
    private Button likesButton;
    private long mem_idx;
    private LikeListener listener;

    /**
     * Only the like button is tagged with this helper; the likes button is not.
     */
    public NewsFeedLikeHelper(Context context, long mem_idx, Button btnLike,Button btnLikes, String feed_id, String currentStatus, int likeCnt, LikeListener likeHandler) {
        this.context = context;
        this.likeButton = btnLike;
        this.likesButton = btnLikes;
        likeButton.setTag(this);
        updateHandler(context, mem_idx, feed_id, currentStatus, likeCnt, likeHandler);
    }


    /**
     * Both click listeners are recreated on each call. The likes button opens the viewer only
     * while the count, read at click time, is above zero.
     */
    public void updateHandler(final Context context, long mem_idx, String feed_id, String currentStatus, int likeCnt, LikeListener likeHandler) {
        this.listener = likeHandler;
        this.feed_id = feed_id;
        this.currentStatus = currentStatus;
        this.likeCnt = likeCnt;
        this.mem_idx = mem_idx;

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (User.checkLogin((AppCompatActivity) context)) {
                    like();
                }
            }
        });

        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NewsFeedLikeHelper.this.likeCnt>0)
                    NaviUtils.showNewsFeedViewer(context,feed_id,1);
            }
        });

        setButtonStyle(currentStatus);
    }

    /**
     * The like button is hidden when the feed item's owner is the logged-in user. The likes button
     * is hidden at a count of zero or less. A count of exactly 1 uses the singular format and
     * larger counts use the plural; for example 3 gives the plural.
     */
    private void setButtonStyle(String status) {
        if (likeButton != null) {
            currentStatus = status;

            //hide like button for own activity
            if(mem_idx != User.getUserIDX()){
                likeButton.setVisibility(View.VISIBLE);

                if(status.equals("Y"))
                    likeButton.setText(R.string.button_unlike);
                else
                    likeButton.setText(R.string.button_like);
            }
            else
                likeButton.setVisibility(View.GONE);

            if(likeCnt>0) {
                likesButton.setVisibility(View.VISIBLE);

                if(likeCnt>1)
                    likesButton.setText(context.getString(R.string.format_likes_plural, likeCnt));
                else
                    likesButton.setText(context.getString(R.string.format_likes_singular, likeCnt));
            }
            else
                likesButton.setVisibility(View.GONE);
        }
    }

    public interface LikeListener {
        void onStatusChanged(String newStatus, int likes);
    }

    /**
     * Optimistic toggle as in MusicLikeHelper; onFailed shows a toast and restores the previous
     * state.
     */
    private void like() {
        // The previous values are saved so that onFailed restores them exactly instead of toggling
        // again. For example, "Y" with 3 becomes "N" with 2 optimistically, and a failure brings
        // back "Y" with 3.
        final String previousStatus = currentStatus;
        final int previousCnt = likeCnt;
        if (currentStatus.equals("Y")) {

            likeCnt--;
            setButtonStyle("N");
        } else {
            likeCnt++;
            setButtonStyle("Y");
        }

        if (listener != null)
            listener.onStatusChanged(currentStatus, likeCnt);

        new HttpRequest<NewsFeedLikeResponse>(context, R.string.url_newsfeed_like, NewsFeedLikeResponse.class, new HttpRequest.RequestListener<NewsFeedLikeResponse>() {

            @Override
            public void onSuccess(NewsFeedLikeResponse response) {

                if(context!=null) {

                    likeButton.setEnabled(true);

                    // On result 200 the fields and listener take the server's status and total.
                    // The buttons are not redrawn here, and any other result keeps the optimistic
                    // state.
                    if (response.getResult() == 200) {
                        currentStatus = response.getNewStatus();
                        likeCnt = response.getTotalLikes();

                        if (listener != null && context!=null)
                            listener.onStatusChanged(currentStatus, likeCnt);
                    }
                }
            }

            @Override
            public void onFailed() {

                // The restore goes through setButtonStyle, so both buttons are redrawn with the
                // previous values.
                likeCnt = previousCnt;
                setButtonStyle(previousStatus);

                if (listener != null)
                    listener.onStatusChanged(currentStatus, likeCnt);

                if(context!=null) {
                    Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }
            }
        })
                .addParam("like", currentStatus)
                .addParam("owner", mem_idx)
                .addParam("feed_id", feed_id)
                .get();
    }
}
