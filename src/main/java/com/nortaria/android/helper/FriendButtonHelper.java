/*
 * Drives a friend-relationship button through several states. "A" means an incoming request to
 * accept or reject, "R" a sent request, "Y" friends, and "I" invite by SMS; any other value means
 * not friends. Each click picks its action from currentStatus: the accept/decline dialog, an SMS
 * intent, or one of the HTTP calls. All HTTP calls share httpHandler, which redraws the button
 * with the status the server returns and notifies the listener. On success it also updates local
 * friend data or sends a broadcast.
 */
package com.nortaria.android.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.FriendController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendButtonHelper
{
    long friendID;

    String currentStatus;
    String phone;
    Context context;
    Button friendButton;

    FriendListener listener;

    /**
     * All fields are stored before visibility is decided. For the logged-in user's own id the
     * button is hidden and no click listener is attached, but setButtonStyle still sets its text.
     */
    public FriendButtonHelper(Context context,Button button,long friendID,String phone,String currentStatus,FriendListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.friendID = friendID;
        this.friendButton = button;
        this.currentStatus = currentStatus;
        this.phone = phone;

        if(this.friendID!= User.getUserIDX()) {
            friendButton.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read from the field at click time, so a status set by
                    // updateHandler chooses the action. The status must be non-null, and the
                    // context must be an AppCompatActivity.
                    if(User.checkLogin((AppCompatActivity) context)) {

                        if (FriendButtonHelper.this.currentStatus.equals("A"))
                            showAcceptDenyDialog();
                        else if (FriendButtonHelper.this.currentStatus.equals("R"))
                            cancelRequest();
                        else if (FriendButtonHelper.this.currentStatus.equals("Y"))
                            unFriend();
                        else if (FriendButtonHelper.this.currentStatus.equals("I"))
                            FriendButtonHelper.this.invite();
                        else {
                            FriendButtonHelper.this.request();
                        }
                    }
                }
            });
        }
        else
            friendButton.setVisibility(View.GONE);

        setButtonStyle(currentStatus);
    }

    /**
     * Reuses the helper held in the button's tag, if there is one. updateHandler takes no phone,
     * so a reused helper keeps the phone number from its construction. It also does not recompute
     * visibility or the click listener for a new friendID.
     */
    public static void setFriendButtonHandler(Context context,Button button,long friendID,String phone,String currentStatus,FriendListener listener)
    {
        if (button.getTag() == null) {
            new FriendButtonHelper(context, button, friendID,phone,currentStatus, listener);
        } else {
            FriendButtonHelper handler = (FriendButtonHelper) button.getTag();
            handler.updateHandler(button, friendID, currentStatus, listener);
        }
    }

    public interface FriendListener {
        void onStatusChanged(String newStatus);
    }

    /**
     * Replaces the button reference along with status, id and listener, then redraws. The click
     * listener stays attached only to whichever button the constructor received.
     */
    public void updateHandler(Button button,long friendID,String currentStatus,FriendListener listener)
    {
        this.listener = listener;
        this.friendID = friendID;
        this.friendButton = button;
        this.currentStatus = currentStatus;

        setButtonStyle(currentStatus);
    }

    /**
     * Selection is reset to false first, so only "R" and "Y" appear selected. Every other state,
     * including unknown values, is drawn unselected.
     */
    private void setButtonStyle(String status)
    {
        if(friendButton!=null)
        {
            currentStatus = status;
            friendButton.setSelected(false);

            if(status.equals("A")){
                //Approve the request
                friendButton.setText(R.string.button_friend_accept);
            }
            else if(status.equals("R")) {
                //Friend-request sent,waiting......
                friendButton.setText(R.string.button_friend_sent);
                friendButton.setSelected(true);
            }
            else if(status.equals("Y")){
                //is friend
                friendButton.setText(R.string.button_friend_unfriend);
                friendButton.setSelected(true);
            }
            else if(status.equals("I")){
                //invite friend
                friendButton.setText(R.string.button_friend_invite);
            }
            else {
                //not friend,send friend request
                friendButton.setText(R.string.button_friend_request);
            }
        }
    }

    /**
     * Index 0 accepts and index 1 rejects, following the order of the accept_decline array; -1 is
     * passed as the preselection argument. Any other index only dismisses the dialog.
     */
    private void showAcceptDenyDialog()
    {
        CommonUtils.showChoiceDialogs(context,
                context.getString(R.string.dialog_title_select),
                context.getResources().getStringArray(R.array.accept_decline),
                -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            accept();
                        }
                        else if(which==1){
                            reject();
                        }
                        dialog.dismiss();
                    }
                }, null, null);
    }

    /**
     * Opens an SMS composer addressed to the phone number stored at construction, with a prefilled
     * invite body. No server call is made, so the button state does not change.
     */
    public void invite()
    {
        // Prepopulate the contactnum field with the specified nummber.
        Uri inviteUri = Uri.parse("smsto:" + phone);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, inviteUri);

        sendIntent.putExtra("sms_body", context.getString(R.string.msg_invite_body));//add body in the message

        context.startActivity(sendIntent);
    }

    /**
     * Like the other friend calls, this shows the loading indicator and sends friend_idx as a GET.
     * The reply is handled by httpHandler.
     */
    public void request()
    {
        CommonUtils.showLoading( ((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context.getString(R.string.url_friend_request),JSONObject.class, httpHandler)
                .addParam("friend_idx", friendID)
                .get();
    }

    public void cancelRequest()
    {
        CommonUtils.showLoading( ((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context.getString(R.string.url_friend_cancelrequest),JSONObject.class, httpHandler)
                .addParam("friend_idx", friendID)
                .get();
    }

    public void accept()
    {
        CommonUtils.showLoading( ((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        // Accept and reject use the same URL and differ only in approve: "Y" here, "N" in reject.
        new HttpRequest<JSONObject>(context.getString(R.string.url_friend_accept),JSONObject.class, httpHandler)
                .addParam("friend_idx", friendID)
                .addParam("approve", "Y")
                .get();
    }

    public void reject()
    {
        CommonUtils.showLoading( ((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context.getString(R.string.url_friend_accept),JSONObject.class, httpHandler)
                .addParam("friend_idx", friendID)
                .addParam("approve", "N")
                .get();
    }

    public void unFriend()
    {
        CommonUtils.showLoading( ((AppCompatActivity) context).getSupportFragmentManager(), "", false);
        new HttpRequest<JSONObject>(context.getString(R.string.url_friend_unfriend),JSONObject.class, httpHandler)
                .addParam("friend_idx", friendID)
                .get();
    }

    /**
     * The returned status is applied to the button and passed to the listener even when success is
     * false. Local side effects run only on success. "Y" syncs the friend, "N" removes it and
     * broadcasts, and "R" broadcasts a friend update. Other statuses do nothing more. For example,
     * accepting with a reply of success true and status "Y" calls syncFriend. A missing success or
     * status key raises JSONException, which shows a toast and leaves the button unchanged.
     */
    HttpRequest.RequestListener<JSONObject> httpHandler = new HttpRequest.RequestListener<JSONObject>() {
        @Override
        public void onSuccess(JSONObject root) {
            CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());

            try {
                boolean success = root.getBoolean("success");
                String newStatus = root.getString("status");
                setButtonStyle(newStatus);


                if(listener!=null){
                    listener.onStatusChanged(newStatus);
                }

                if(success){
                    if(newStatus.equals("Y")){
                        FriendController.syncFriend(context, friendID);
                    }
                    else if(newStatus.equals("N")){
                        FriendController.removeAndBroadcast(context, friendID);
                    }
                    else if(newStatus.equals("R")){
                        BroadcastController.sendFriendUpdated();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }


        }

        // A failed request hides the loading indicator and shows a toast; the button keeps its
        // previous state.
        @Override
        public void onFailed() {
            CommonUtils.hideLoading(((AppCompatActivity) context).getSupportFragmentManager());
            Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
    };
}
