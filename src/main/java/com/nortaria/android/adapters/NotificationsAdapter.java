/*
 * Binds Notification models to RecyclerView rows and routes a tap to a screen chosen by the
 * notification's type string. Read notifications show the alert as plain text in dark gray, while
 * unread ones keep the HTML styling in white. A user photo URL is built only for the social types,
 * and every row gets a date subtitle. The base class inflates rows through getViewLayout and
 * getViewHolder and calls onItemClick when a holder is clicked.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.Notification;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

public class NotificationsAdapter extends RecyclerViewAdapterBase<Notification, NotificationsAdapter.ViewHolder> {

    public NotificationsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        Notification item = getItem(position);

        // For read items, fromHtml(...).toString() strips the markup so styled spans in the alert
        // are dropped; unread items pass the Spanned directly so the styling stays.
        if(item.isRead()){
            String alert = Html.fromHtml(item.getAlert()).toString();
            holder.txtTitle.setTextColor(getContext().getResources().getColor(R.color.darkgray));
            holder.txtTitle.setText(alert);
        }
        else{
            holder.txtTitle.setTextColor(getContext().getResources().getColor(R.color.white));
            holder.txtTitle.setText(Html.fromHtml(item.getAlert()));
        }

        // Only these seven types read a member index from the notification data; for every other
        // type the photo URL stays empty and only the default profile photo is passed as fallback.
        String photo="";
        if(item.getType().equals("newsfeedlike") || item.getType().equals("newsfeedcomment") || item.getType().equals("friendrequest") || item.getType().equals("friendaccept") || item.getType().equals("follower")  || item.getType().equals("newsfeednew") || item.getType().equals("newfriend")){
            photo = CommonUtils.getUserPhotoUrl(getContext(), item.getData().getMemIdx());
        }
        ImageLoadController.loadRounded(getContext(), photo, CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView);

        holder.txtSubTitle.setText(DateUtils.getDefaultDisplayDateFormat(item.getDate()));
    }

    @Override
    public int getViewType(int position) {
        // There is a single row type, so getViewLayout ignores viewType.
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.row_notification;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        Notification item = getItem(position);
        if(item.getType().equals("newsfeedcomment")){
            NaviUtils.showNewsFeedViewer(getContext(), item.getData().getFeedId(), 0);
        }
        else if(item.getType().equals("newsfeedlike") || item.getType().equals("newsfeednew")){
            NaviUtils.showNewsFeedViewer(getContext(), item.getData().getFeedId(), 1);
        }
        else if(item.getType().equals("friendrequest")){
            NaviUtils.showFriendManage((HomeActivity) getContext());
        }
        else if(item.getType().equals("friendaccept") || item.getType().equals("follower") || item.getType().equals("newfriend")){
            NaviUtils.showUserInfo(getContext(), item.getData().getMemIdx());
        }
    }

    public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {

        ImageView picView = null;
        TextView txtTitle;
        TextView txtSubTitle = null;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            picView = (ImageView) view.findViewById(R.id.picView);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
        }
    }
}
