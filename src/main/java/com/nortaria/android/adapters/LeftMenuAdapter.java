/*
 * Builds the side navigation menu and runs the action for each row. Position 0 is always drawn as
 * a centered profile header from the current user, and every other row is drawn from its menu
 * model with icon, badge, separator and text weight. Clicks are routed by fixed position, not by
 * model, so the menu list order must match the switch. Every clickable row closes the menu
 * afterwards through the hosting HomeActivity.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.signin.DialogRegister;
import com.nortaria.android.models.Menu;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

public class LeftMenuAdapter extends RecyclerViewAdapterBase<Menu, LeftMenuAdapter.ViewHolder> {

	public LeftMenuAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolder holder, int position) {
		final Menu model = getItem(position);

		// Profile header: a large centered icon and no badge or separator, with its text and
		// picture taken from the logged-in user, not from the model.
		if (position == 0) {
			holder.mViewGroup.setGravity(Gravity.CENTER);
			// The header icon uses 70 through getPixelSize and normal rows use 30. Both sizes are
			// written on every bind because one holder can show the header and later a normal row.
			holder.mIcon.getLayoutParams().width = UIUtils.getPixelSize(getContext(), 70);
			holder.mIcon.getLayoutParams().height = UIUtils.getPixelSize(getContext(), 70);
			// INVISIBLE keeps the separator's space, unlike the GONE used for normal rows without
			// a separator.
			holder.mViewSeparator.setVisibility(View.INVISIBLE);
			holder.mTxtLabel2.setVisibility(View.GONE);
			if (User.isLogin()) {
				holder.mTxtLabel1.setText(User.getUserName());

				// With an empty stored photo, the picture URL is built from the user index
				// instead.
				if (User.getPhoto().equals(""))
					ImageLoadController.loadRounded(getContext(), CommonUtils.getUserPhotoUrl(getContext(), User.getUserIDX()), R.drawable.ic_user_default_rounded_1, holder.mIcon);
				else
					ImageLoadController.loadRounded(getContext(), User.getPhoto(), R.drawable.ic_user_default_rounded_1, holder.mIcon);
			} else {
				holder.mTxtLabel1.setText(R.string.button_member_signin);
				// When logged out, the header shows the sign-in label and the default profile
				// image with nothing to load.
				holder.mIcon.setImageResource(CommonUtils.getUserDefaultProfilePhoto(getContext(), true));
			}
		} else {
			// Normal rows reset gravity, icon size and badge visibility because the holder may
			// last have shown the header.
			holder.mViewGroup.setGravity(Gravity.LEFT);
			holder.mIcon.getLayoutParams().width = UIUtils.getPixelSize(getContext(), 30);
			holder.mIcon.getLayoutParams().height = UIUtils.getPixelSize(getContext(), 30);
			holder.mTxtLabel2.setVisibility(View.VISIBLE);

			// An icon resource of zero or less means the row has no icon.
			if (model.getIconRes() > 0)
				holder.mIcon.setImageResource(model.getIconRes());
			else
				holder.mIcon.setVisibility(View.GONE);

			// An empty badge string hides the badge.
			if (!model.getBadge().equals("")) {
				holder.mTxtLabel2.setVisibility(View.VISIBLE);
				holder.mTxtLabel2.setText(model.getBadge());
			} else {
				holder.mTxtLabel2.setVisibility(View.GONE);
			}

			if (!model.isNeedSeparator()) {
				holder.mViewSeparator.setVisibility(View.GONE);
			} else {
				holder.mViewSeparator.setVisibility(View.VISIBLE);
			}

			// The typeface is set in both branches so that a reused bold row does not stay bold.
			if (model.getBold())
				holder.mTxtLabel1.setTypeface(null, Typeface.BOLD);
			else
				holder.mTxtLabel1.setTypeface(null, Typeface.NORMAL);

			holder.mTxtLabel1.setText(model.getName());
		}
	}

	@Override
	public int getViewType(int position) {
		return 0;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return R.layout.row_menu;
	}

	@Override
	protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return new ViewHolder(itemView, this);
	}

	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		final Menu model = getItem(position);

		// Unclickable rows return here, so the menu also stays open for them.
		if (!model.isClickable()) return;

		// Each case logs an event and then opens the screen tied to that position; a position
		// above 12 only closes the menu.
		switch (position) {

			// The profile header shows the register dialog when logged in and the login screen
			// otherwise.
			case 0:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "profile", "");
				if (User.isLogin()) {
					DialogRegister d = DialogRegister.newInstance();
					d.show(((HomeActivity) getContext()).getSupportFragmentManager(), "register");
				} else {
					NaviUtils.showLogin((AppCompatActivity) getContext());
				}
				break;
			case 1:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "notification", "");
				NaviUtils.showNotification((HomeActivity) getContext());
				break;
			case 2:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "library", "");
				((HomeActivity) getContext()).showBaseContentFragment();
				break;
			case 3:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "equalizer", "");
				NaviUtils.showEqualizer((HomeActivity) getContext());
				break;
			case 4:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "sleep timer", "");
				NaviUtils.showSleepTimer((HomeActivity) getContext());
				break;
			case 5:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "ringtone maker", "");
				NaviUtils.showRingtoneList((HomeActivity) getContext());
				break;
			case 6:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "tag editor", "");
				NaviUtils.showEditTagView((HomeActivity) getContext(), -1);
				break;
			case 7:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "converter", "");
				NaviUtils.showTagFixer((HomeActivity) getContext());
				break;
			case 8:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "friends", "");
				NaviUtils.showFriendManage((HomeActivity) getContext());
				break;
			case 9:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "invite friend", "");
				// Invite and contact us take a plain Context, while the other cases cast it to
				// HomeActivity, so this adapter needs a HomeActivity context.
				NaviUtils.showFriendInvite(getContext());
				break;
			case 10:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "setting", "");
				NaviUtils.showSettingScreen((HomeActivity) getContext());
				break;
			case 11:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "contact us", "");
				NaviUtils.showContactUs(getContext());
				break;
			case 12:
				CommonUtils.setLogEvent(getContext(), "leftmenu", "rate us", "");
				// The market opens only if the user confirms, and the menu-hiding call below runs
				// as soon as the dialog has been requested.
				CommonUtils.showConfirmDialog(getContext(), getContext().getString(R.string.rate_dialog_title), getContext().getString(R.string.rate_dialog_message), new CommonUtils.ConfirmDialogResultListener() {
					@Override
					public void onClick(boolean result) {
						if (result) NaviUtils.openMarket((HomeActivity) getContext());
					}
				});
				break;
		}
		((HomeActivity) getContext()).hideLeftMenu();
	}

	public static class ViewHolder extends ViewHolderBase {
		public final TextView mTxtLabel2;
		public final TextView mTxtLabel1;
		public final ImageView mIcon;
		public final View mViewSeparator;
		public final LinearLayout mViewGroup;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);

			mViewGroup = (LinearLayout) view.findViewById(R.id.cellGroup1);
			mTxtLabel1 = (TextView) view.findViewById(R.id.row_title);
			mTxtLabel2 = (TextView) view.findViewById(R.id.row_badge);
			mIcon = (ImageView) view.findViewById(R.id.row_icon);
			mViewSeparator = view.findViewById(R.id.row_separator);
			// Set on the row's root view, so every row, the header included, uses the dark
			// transparent selector background.
			itemView.setBackgroundResource(R.drawable.selector_background_transparent_dark);
		}
	}
}
