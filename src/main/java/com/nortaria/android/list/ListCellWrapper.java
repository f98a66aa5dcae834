/*
 * View holder tied to one inflated row. It finds each child widget by its resource id on first
 * request and keeps it for later calls. ListAdapter creates one per new row and stores it as the
 * row's tag, so cell writers can bind recycled rows without searching the view tree again. Each
 * getter follows the same check, look up and cache steps against base, and the row layouts differ
 * in which ids they contain.
 */
package com.nortaria.android.list;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvebex.view.CircleProgress;
import com.nortaria.android.R;

public class ListCellWrapper {
	/**
	 * Root of the row; every lookup searches only below it.
	 */
	View base;
	/**
	 * These package-private fields start null and are filled only by their getters, so reading one
	 * directly before its getter has run gives null.
	 */
	ImageView picView;
	ImageView picView2;
	ImageView picView3 = null;
	TextView txtName;
	TextView txtLabel1;
	TextView txtLabel2;
	TextView txtLabel3;
	TextView txtLabel4;
	TextView txtTitle = null;
	TextView txtSubtitle = null;
	LinearLayout viewGroup1;
	TextView txtBadge;
	TextView txtSummary = null;
	TextView txtLabel5 = null;
	Button button1 = null;
	CircleProgress circleProgress = null;
	ImageButton btnSubmenu;
	ImageButton btnPlay = null;
	LinearLayout viewGroup2 = null;
	LinearLayout viewGroupChatText;
	LinearLayout viewGroupChatNotice;
	LinearLayout viewGroupChatYoutube;
	LinearLayout viewGroupChatPhoto;
	LinearLayout viewGroupChatMusicShare = null;
	RelativeLayout viewGroupNewsFeedMusic;
	FrameLayout viewFrameLayoutGroup = null;
	CheckBox chkBox = null;
	RadioButton radioButton = null;
	ProgressBar progressBar = null;
	
	public ListCellWrapper(View base) {
		super();
		this.base = base;
	}

	/**
	 * If the row's layout has no picView id, findViewById returns null and nothing is cached. Each
	 * call then searches again and returns null, so callers must check the result in layouts
	 * without that id.
	 */
	public ImageView getPicView() {
		if (picView == null) {
			// The cast throws ClassCastException if the id names a widget of another type in this
			// layout.
			picView = (ImageView) base.findViewById(R.id.picView);
		}
		return picView;
	}
	
	public ImageView getPicView2() {
		if (picView2 == null) {
			picView2 = (ImageView) base.findViewById(R.id.picView2);
		}
		return picView2;
	}
	
	public ImageView getPicView3() {
		if (picView3 == null) {
			picView3 = (ImageView) base.findViewById(R.id.picView3);
		}
		return picView3;
	}
	
	/**
	 * CellYoutubeSearch sets the video title through this view.
	 */
	public TextView getTitleView() {
		if (txtTitle == null) {
			txtTitle = (TextView) base.findViewById(R.id.txtTitle);
		}
		return txtTitle;
	}

	public TextView getSubTitleView() {
		if (txtSubtitle == null) {
			txtSubtitle = (TextView) base.findViewById(R.id.txtSubtitle);
		}
		return txtSubtitle;
	}
	
	public Button getButton1() {
		if (button1 == null) {
			button1 = (Button) base.findViewById(R.id.button1);
		}
		return button1;
	}
	
	/**
	 * CircleProgress is a custom view class; the cast needs the layout's circleProgress id to be
	 * declared as that class.
	 */
	public CircleProgress getCircleProgress() {
		if (circleProgress == null) {
			circleProgress = (CircleProgress) base.findViewById(R.id.circleProgress);
		}
		return circleProgress;
	}
	
	public ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) base.findViewById(R.id.progressBar);
		}
		return progressBar;
	}
	
	public TextView getSummaryView() {
		if (txtSummary == null) {
			txtSummary = (TextView) base.findViewById(R.id.txtSummary);
		}
		return txtSummary;
	}
	
	public LinearLayout getViewGroup1() {
		if (viewGroup1 == null) {
			viewGroup1 = (LinearLayout) base.findViewById(R.id.viewGroup1);
		}
		return viewGroup1;
	}
	
	public LinearLayout getViewGroup2() {
		if (viewGroup2 == null) {
			viewGroup2 = (LinearLayout) base.findViewById(R.id.viewGroup2);
		}
		return viewGroup2;
	}

	public TextView getNameView() {
		if (txtName == null) {
			txtName = (TextView) base.findViewById(R.id.txtName);
		}
		return txtName;
	}
	
	public TextView getLabelView1() {
		if (txtLabel1 == null) {
			txtLabel1 = (TextView) base.findViewById(R.id.txtLabel1);
		}
		return txtLabel1;
	}

	public TextView getLabelView2() {
		if (txtLabel2 == null) {
			txtLabel2 = (TextView) base.findViewById(R.id.txtLabel2);
		}
		return txtLabel2;
	}
	
	public TextView getLabelView3() {
		if (txtLabel3 == null) {
			txtLabel3 = (TextView) base.findViewById(R.id.txtLabel3);
		}
		return txtLabel3;
	}
	
	public TextView getLabelView4() {
		if (txtLabel4 == null) {
			txtLabel4 = (TextView) base.findViewById(R.id.txtLabel4);
		}
		return txtLabel4;
	}
	
	public TextView getLabelView5() {
		if (txtLabel5 == null) {
			txtLabel5 = (TextView) base.findViewById(R.id.txtLabel5);
		}
		return txtLabel5;
	}

	public TextView getBadgeView() {
		if (txtBadge == null) {
			txtBadge = (TextView) base.findViewById(R.id.txtBadge);
		}
		return txtBadge;
	}
	
	public LinearLayout getViewGroupChatText() {
		if (viewGroupChatText == null) {
			// The field and id names differ here: this field caches the view with id
			// viewGroupText, and the next three getters likewise use ids without the Chat part.
			viewGroupChatText = (LinearLayout) base.findViewById(R.id.viewGroupText);
		}
		return viewGroupChatText;
	}
	
	public LinearLayout getViewGroupChatNotice() {
		if (viewGroupChatNotice == null) {
			viewGroupChatNotice = (LinearLayout) base.findViewById(R.id.viewGroupNotice);
		}
		return viewGroupChatNotice;
	}

	public LinearLayout getViewGroupChatYoutube() {
		if (viewGroupChatYoutube == null) {
			viewGroupChatYoutube = (LinearLayout) base.findViewById(R.id.viewGroupYoutube);
		}
		return viewGroupChatYoutube;
	}

	public LinearLayout getViewGroupChatPhoto() {
		if (viewGroupChatPhoto == null) {
			viewGroupChatPhoto = (LinearLayout) base.findViewById(R.id.viewGroupPhoto);
		}
		return viewGroupChatPhoto;
	}
	
	public LinearLayout getViewGroupChatMusicShare() {
		if (viewGroupChatMusicShare == null) {
			viewGroupChatMusicShare = (LinearLayout) base.findViewById(R.id.viewGroupMusicShare);
		}
		return viewGroupChatMusicShare;
	}
	
	public RelativeLayout getViewGroupNewsFeedGroup() {
		if (viewGroupNewsFeedMusic == null) {
			// Cached in viewGroupNewsFeedMusic but looked up by id viewGroupMusic.
			viewGroupNewsFeedMusic = (RelativeLayout) base.findViewById(R.id.viewGroupMusic);
		}
		return viewGroupNewsFeedMusic;
	}
	
	public FrameLayout getFrameLayoutGroup() {
		if (viewFrameLayoutGroup == null) {
			viewFrameLayoutGroup = (FrameLayout) base.findViewById(R.id.viewFrameLayoutGroup);
		}
		return viewFrameLayoutGroup;
	}
	
	public CheckBox getCheckBox() {
		if (chkBox == null) {
			// Looked up by id checkbox, not chkBox.
			chkBox = (CheckBox) base.findViewById(R.id.checkbox);
		}
		return chkBox;
	}
	
	public RadioButton getRadioButton() {
		if (radioButton == null) {
			// Looked up by the short id rdo; CellYoutubeSearch hides, checks and wires this
			// button.
			radioButton = (RadioButton) base.findViewById(R.id.rdo);
		}
		return radioButton;
	}
	
	public ImageButton getSubmenuButton() {
		if (btnSubmenu == null) {
			btnSubmenu = (ImageButton) base.findViewById(R.id.btnSubmenu);
		}
		return btnSubmenu;
	}
	
	/**
	 * As with every getter here, a found view is cached for the wrapper's life. That matches the
	 * row view's life, because ListAdapter makes a wrapper only together with a new view and keeps
	 * it in that view's tag.
	 */
	public ImageButton getPlayButton() {
		if (btnPlay == null) {
			btnPlay = (ImageButton) base.findViewById(R.id.btnPlay);
		}
		return btnPlay;
	}
	
	
}
