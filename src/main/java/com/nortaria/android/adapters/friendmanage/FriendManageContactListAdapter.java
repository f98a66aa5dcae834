/*
 * Lists phone contacts under a header row at position 0; tapping the header opens the
 * friend-invite screen. Each contact row shows the default rounded profile photo, the contact's
 * name and phone, and a friend button set up by FriendButtonHelper. getViewType, getViewLayout and
 * getViewHolder must agree that type 0 is the header and type 1 is a contact row, because the type
 * chooses both the layout and the holder class that bindDataAndViewHolder casts to.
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
import com.nortaria.android.models.Contact;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class FriendManageContactListAdapter extends RecyclerViewAdapterBase<Contact, RecyclerViewAdapterBase.ViewHolderBase> {

	public FriendManageContactListAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getHeaderViewCnt() {
		// Reports one header row to the base adapter, matching the header at position 0.
		return 1;
	}

	@Override
	protected void bindDataAndViewHolder(final ViewHolderBase holder, int position) {
		// The header layout has nothing to bind.
		if(holder instanceof HeadViewHolder) {
			
		} else {
			final Contact item = getItem(position);
			final ViewHolder viewHolder = (ViewHolder)holder;
			// Contact rows always get the default photo; no contact photo is loaded.
			ImageLoadController.loadRounded(getContext(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.picView);
			viewHolder.txtTitle.setText(item.getName());
			viewHolder.txtSubTitle.setText(item.getPhone());

			// Passes -1 as the user id and a fixed status of "I", so the only identity the row
			// supplies is the phone number. The listener ignores status changes, so the row is not
			// refreshed afterwards.
			FriendButtonHelper.setFriendButtonHandler(
					getContext(), 
					viewHolder.button1, 
					-1, 
					item.getPhone(), 
					"I", 
					new FriendButtonHelper.FriendListener() {
						
						@Override
						public void onStatusChanged(String newStatus) {
							
						}
					}
			);
		}
	}

	@Override
	public int getViewType(int position) {
		// Only position 0 is the header; every later position is a contact row.
		if(position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	protected int getViewLayout(int viewType) {
		if(viewType == 0) {
			return R.layout.header_tell_friends;
		} else {
			return R.layout.row_friend;
		}
	}

	@Override
	protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
		if(viewType == 0) {
			return new HeadViewHolder(itemView, this);
		} else {
			return new ViewHolder(itemView, this);
		}
		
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
	
	public static class HeadViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
		
		public HeadViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
		}
	}
	
	
	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// Only a tap on the header does anything; taps on contact rows are ignored.
		if(position == 0) {
			NaviUtils.showFriendInvite(getContext());
		}
	}
}
