/*
 * Lists the user's friends under a header row at position 0; tapping the header opens friend
 * search. Each row shows the friend's photo or the default one, the name, and a subtitle that is
 * either a location or a phone number. When the friend button reports a new status, the row is
 * removed for "N"; for any other status the item is updated and the row redrawn. Tapping a row
 * opens the friend's profile only when the friend has a positive id.
 */
package com.nortaria.android.adapters.friendmanage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.helper.FriendButtonHelper;
import com.nortaria.android.models.Friend;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class FriendManageListAdapter extends RecyclerViewAdapterBase<Friend, RecyclerViewAdapterBase.ViewHolderBase> {

	public FriendManageListAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getHeaderViewCnt() {
		return 1;
	}

	@Override
	protected void bindDataAndViewHolder(final ViewHolderBase holder, final int position) {
		
		if(holder instanceof HeadViewHolder) {
			
		} else {
			final Friend item = getItem(position);
			final ViewHolder viewHolder = (ViewHolder)holder;
			viewHolder.txtTitle.setText(item.getName());
			// getPhoto() must not be null. An empty string loads only the default photo; otherwise
			// the default is passed along with the real photo URL.
			if(!item.getPhoto().equals("")) {
				ImageLoadController.loadRounded(getContext(), item.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.picView);
			} else {
				ImageLoadController.loadRounded(getContext(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.picView);
			}
			// A positive id gets a subtitle built from country, state and city; an id of 0 or
			// below falls back to the phone number.
			if(item.getId() > 0) {
				viewHolder.txtSubTitle.setText(
					CommonUtils.getDisplayAddr(
							getContext(),
							item.getCountry(),
							item.getState(),
							item.getCity()
					)
				);
			} else {
				viewHolder.txtSubTitle.setText(item.getPhone());
			}
			
			
			FriendButtonHelper.setFriendButtonHandler(
				getContext(), 
				viewHolder.button1, 
				item.getId(), 
				item.getPhone(), 
				item.getStatus(), 
				new FriendButtonHelper.FriendListener() {
					
					@Override
					public void onStatusChanged(String newStatus) {
						
						// getAdapterPosition() returns -1 (NO_POSITION) when the holder no longer
						// maps to a row, and this guard skips the change in that case.
						if(viewHolder.getAdapterPosition() >= 0)  {
							// The current adapter position is read here, not the position captured
							// at bind time, because removals shift rows. For example, a row bound
							// at 3 is at 2 after a row above it is removed.
							if(newStatus.equals("N")) {
								remove(viewHolder.getAdapterPosition());
							} else {
								item.setStatus(newStatus);
								notifyItemChanged(viewHolder.getAdapterPosition());
							}
						}
						
					}
				}
			);
			
		}
	}

	@Override
	public int getViewType(int position) {
		if(position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	protected int getViewLayout(int viewType) {
		if(viewType == 0) {
			return R.layout.header_search_friends;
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
		if(position == 0) {
			// The cast requires the adapter's context to be a HomeActivity; any other context
			// throws ClassCastException.
			NaviUtils.showFriendSearch((HomeActivity)getContext());
		} else {
			Friend item = getItem(position);
			// Rows whose id is 0 or below open nothing when tapped.
			if(item.getId() > 0) {
				NaviUtils.showUserInfo(getContext(), item.getId());
			}
			
		}
		
	}
}
