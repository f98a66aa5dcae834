/*
 * Binds a follow/unfollow toggle to a Button, and optionally to a TextView that shows a count,
 * keeping one helper per button in the button's tag. setFollowButtonHandler either builds a new
 * helper or hands fresh data to the helper already stored in the tag. A click, after a login
 * check, sends follow "Y" or "N" for mem_idx according to the stored status. The on-screen state
 * changes only when the server answers with result 900, which supplies the new status and count
 * and triggers the listener.
 */
package com.nortaria.android.helper;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowButtonHelper
{
    long mem_idx;
    int currentCnt;

    String currentStatus = "";
    Context context;
    Button followButton;
    TextView txtCnt;

    FollowListener listener;

    /**
     * A helper is created only when the tag is empty; otherwise the stored helper is updated in
     * place, so each button gets a single click listener. The tag must be null or hold a
     * FollowButtonHelper, or the cast throws.
     */
    public static void setFollowButtonHandler(Context context,Button button,TextView txtCnt,long mem_idx,String currentStatus,int currentCnt,FollowListener listener)
    {
        if (button.getTag() == null) {
            new FollowButtonHelper(context, button, txtCnt, mem_idx, currentStatus, currentCnt, listener);
        } else {
            FollowButtonHelper handler = (FollowButtonHelper) button.getTag();
            handler.updateHandler(mem_idx, currentStatus, currentCnt, listener);
        }
    }

    public interface FollowListener {
        void onStatusChanged(String newStatus);
    }

    /**
     * The button is tagged before anything else so that later setFollowButtonHandler calls find
     * this helper. The click listener reads currentStatus at click time, so values set by
     * updateHandler take effect without registering the listener again.
     */
    public FollowButtonHelper(Context context,Button button,TextView txtCnt,long mem_idx,String currentStatus,int currentCnt,FollowListener listener)
    {
        this.context = context;
        this.followButton = button;

        followButton.setTag(this);
        this.txtCnt = txtCnt;

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an AppCompatActivity or this cast throws. Only "Y" counts as
                // following; any other value, including the initial empty string, sends a follow
                // request.
                if(User.checkLogin((AppCompatActivity) context)) {
                    if (FollowButtonHelper.this.currentStatus.equals("Y")) {
                        unFollow();
                    } else {
                        follow();
                    }
                }
            }
        });

        updateHandler(mem_idx,currentStatus,currentCnt,listener);
    }

    /**
     * Replaces all per-item state and redraws the button. The listener may be null, but
     * currentStatus must not be, because setButtonStyle calls equals on it.
     */
    public void updateHandler(long mem_idx,String currentStatus,int currentCnt,FollowListener listener)
    {
        this.listener = listener;
        this.mem_idx = mem_idx;
        this.currentStatus = currentStatus;
        this.currentCnt = currentCnt;

        setButtonStyle(currentStatus,currentCnt);
    }


    /**
     * Writes status and count back to the fields, so values supplied by the server become the
     * current state. A null status throws NullPointerException.
     */
    private void setButtonStyle(String status,int currentCnt)
    {
        if(followButton!=null)
        {
            currentStatus = status;
            this.currentCnt = currentCnt;

            followButton.setVisibility(View.VISIBLE);

            if(status.equals("Y")) {
                followButton.setSelected(true);
                followButton.setText(R.string.button_unfollow);
            }else{
                followButton.setSelected(false);
                followButton.setText(R.string.button_follow);
            }

            // This check runs after the text is set, so the logged-in user's own member id always
            // ends up with a hidden button.
            if(mem_idx==User.getUserIDX())
            {
                followButton.setVisibility(View.GONE);
            }

            // The count is shown as plain decimal text; for example 12 becomes "12".
            if(txtCnt!=null)
                txtCnt.setText(currentCnt + "");
        }
    }

    /**
     * Sends mem_idx with follow=Y as a GET. The shared httpHandler hides the loading indicator
     * again.
     */
    private void follow()
    {
        CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context, R.string.url_follow, JSONObject.class, httpHandler)
                .addParam("mem_idx", mem_idx)
                .addParam("follow", "Y")
                .get();
    }

    private void unFollow()
    {
        CommonUtils.showLoading(((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context, R.string.url_follow, JSONObject.class, httpHandler)
                .addParam("mem_idx", mem_idx)
                .addParam("follow", "N")
                .get();
    }

    /**
     * A single handler serves both follow and unfollow. Only result 900 applies a change; any
     * other code hides the loading indicator and leaves the button as it was, without a message. A
     * missing key raises JSONException, which shows the network-error toast.
     */
    HttpRequest.RequestListener<JSONObject> httpHandler = new HttpRequest.RequestListener<JSONObject>() {
        @Override
        public void onSuccess(JSONObject response)
        {
            CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
            try {

                int result = response.getInt("result");

                switch (result)
                {
                    case 900:

                        setButtonStyle(response.getString("newstatus"),response.getInt("cnt"));

                        if(listener!=null){
                            listener.onStatusChanged(response.getString("newstatus"));
                        }

                        break;
                    default:
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }


        }

        // A failed request only hides the loading indicator and shows a toast; status and count
        // stay as they were.
        @Override
        public void onFailed() {

            CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
            Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();

        }
    };
}
