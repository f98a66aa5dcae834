/*
 * Toggles a like on a music item optimistically. A click flips currentStatus and likeCnt, redraws
 * the button, notifies the listener, and only then sends the new status to the server. A reply
 * with result 200 overwrites status and count with the server's values, and a failure reverses the
 * toggle. The helper is kept in the button's tag so that setLikeButtonHandler reuses it. The
 * button text shows the count, and its selected state marks a like.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MusicLikeHelper
{
    long music_id;
    int likeCnt;

    String currentStatus = "";
    Context context;
    Button likeButton;

    LikeListener listener;

    /**
     * The constructor is private, so this is the only way to create a helper. It reuses the one
     * already stored in the tag and otherwise builds a new one.
     */
    public static void setLikeButtonHandler(Context context,Button btnLike,long music_id,String currentStatus,int likeCnt,LikeListener likeHandler)
    {
        if (btnLike.getTag() == null) {
            new MusicLikeHelper(context, btnLike, music_id,currentStatus, likeCnt, likeHandler);
        } else {
            MusicLikeHelper handler = (MusicLikeHelper) btnLike.getTag();
            handler.updateHandler(music_id, currentStatus, likeCnt,likeHandler);
        }
    }

    public interface LikeListener {
        void onStatusChanged(String newStatus, int likes);
    }

    private MusicLikeHelper(Context context,Button btnLike, long music_id,String currentStatus,int likeCnt,LikeListener likeHandler)
    {
        this.context = context;
        this.likeButton = btnLike;
        likeButton.setTag(this);
        updateHandler(music_id,currentStatus,likeCnt,likeHandler);
    }

    /**
     * Each call installs a new click listener that replaces the previous one. The listener
     * argument may be null.
     */
    private void updateHandler(long music_id,String currentStatus,int likeCnt,LikeListener likeHandler)
    {
        this.listener = likeHandler;
        this.music_id = music_id;
        this.currentStatus = currentStatus;
        this.likeCnt = likeCnt;

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(User.checkLogin((AppCompatActivity) context)) {
                    like();
                }
            }
        });

        setButtonStyle(currentStatus);
    }


    /**
     * The text is read from the likeCnt field, so the count must be updated before this is called.
     * A null status throws NullPointerException.
     */
    private void setButtonStyle(String status)
    {
        if(likeButton!=null)
        {
            currentStatus = status;
            likeButton.setSelected(status.equals("Y"));
            likeButton.setText(String.valueOf(likeCnt));
        }
    }

    /**
     * The toggle happens before the request is built, so the like parameter carries the new
     * status. For example, "N" with 4 likes becomes "Y" with 5 and sends like=Y.
     */
    private void like()
    {
        if(currentStatus.equals("Y")) {

            likeCnt--;
            setButtonStyle("N");
        }
        else {
            likeCnt++;
            setButtonStyle("Y");
        }

        if(listener!=null)
            listener.onStatusChanged(currentStatus, likeCnt);

        context.getString(R.string.url_music_like);

        new HttpRequest<JSONObject>(context, R.string.url_music_like,JSONObject.class,new HttpRequest.RequestListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject root)
            {
                likeButton.setEnabled(true);
                try {

                    // Only the fields and the listener take the server's values. Any other result
                    // code keeps the optimistic state.
                    if(root.getInt("result") == 200) {
                        String newstatus = root.getString("newstatus");
                        int likes = root.getInt("likes");

                        currentStatus = newstatus;
                        likeCnt = likes;

                        if(listener!=null)
                            listener.onStatusChanged(newstatus, likes);
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {

                // revert the optimistic toggle
                if(currentStatus.equals("Y")) {
                    likeCnt--;
                    setButtonStyle("N");
                }
                else {
                    likeCnt++;
                    setButtonStyle("Y");
                }

                likeButton.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        })
        .addParam("music_id", music_id)
        .addParam("like", currentStatus)
        .get();
    }
}
