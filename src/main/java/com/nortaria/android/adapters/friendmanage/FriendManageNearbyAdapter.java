/*
 * Lists nearby users, with no header and one row type. Each row shows the user's photo or the
 * default one, the name, a subtitle that joins the distance and the address, and a friend button
 * keyed by user id. When the button reports a new status, the status is stored on the item and the
 * row is redrawn in place; it is never removed. Tapping a row opens that user's profile.
 */
package com.nortaria.android.adapters.friendmanage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.FriendButtonHelper;
import com.nortaria.android.models.User;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class FriendManageNearbyAdapter extends RecyclerViewAdapterBase<User, FriendManageNearbyAdapter.ViewHolder> {


	public FriendManageNearbyAdapter(Context context) {
		super(context);
	}
    

	@Override
	protected void bindDataAndViewHolder(final ViewHolder holder, int position) {
		final User item = getItem(position);
		holder.txtTitle.setText(item.getName());
		// getPhoto() must not be null; an empty string loads only the default rounded photo.
		if(!item.getPhoto().equals("")) {
			ImageLoadController.loadRounded(getContext(), item.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView);
		} else {
			ImageLoadController.loadRounded(getContext(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView);
		}
		
		// The subtitle is the distance text, then ", ", then the display address built from
		// country, state and city.
		holder.txtSubTitle.setText(
			CommonUtils.getDistance(
					getContext(),
					item.getLat(),
					item.getLng(),
					1
			) 
			+ ", " 
			+ CommonUtils.getDisplayAddr(
					getContext(),
					item.getCountry(),
					item.getState(),
					item.getCity()
			)
		);
		
			
		FriendButtonHelper.setFriendButtonHandler(
			getContext(), 
			holder.button1, 
			item.getId(), 
			"", 
			item.getStatus(), 
			new FriendButtonHelper.FriendListener() {
				
				@Override
				public void onStatusChanged(String newStatus) {
					item.setStatus(newStatus);
					// Reads the holder's current position rather than the bind-time one, so the
					// redraw reaches the right row even if rows moved after binding.
					notifyItemChanged(holder.getAdapterPosition());
				}
			}
		);
	
	}


	@Override
	public int getViewType(int position) {
		// A single view type means every row uses the row_friend layout and the same holder.
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_friend;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}


	public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
		ImageView picView    = null;
		TextView txtTitle = null;
		TextView txtSubTitle = null;
		Button button1;
		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			picView = (ImageView) view.findViewById(R.id.picView);
			txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
			button1 = (Button) view.findViewById(R.id.button1);
		}
	}
	
	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// Every position is a user row, so any tap, short or long, opens that user's profile.
		User user = getItem(position);
		NaviUtils.showUserInfo(getContext(), user.getId());
	}
}
