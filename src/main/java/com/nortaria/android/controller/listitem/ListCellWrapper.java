/*
 * Holds the child views of one list row. ListAdapter.getView creates a wrapper for each inflated
 * row and stores it as the row's tag, and cell writers fetch child views through its getters on
 * every display. Each getter searches the row for its id on first use and caches the result in a
 * field, so later displays of a recycled row skip the search. Rows come from different layouts, so
 * a getter returns a view only when that row's layout contains the id.
 */
package com.nortaria.android.controller.listitem;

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

import com.nortaria.android.R;
import com.nortaria.android.widget.CircleProgress;

public class ListCellWrapper {
	/**
	 * The inflated row this wrapper belongs to; every lookup searches only inside it.
	 */
	View base;
	
	// main photo view
	ImageView picView = null;
	
	// second photo view
	ImageView picView2 = null;
	ImageView picView3 = null;

	// 2 line text row
	TextView txtTitle = null;
	TextView txtSubtitle = null;
	/**
	 * App widget from com.nortaria.android.widget, found through the circleProgress id.
	 */
	CircleProgress circleProgress = null;
	Button button1 = null;
	
	// n line text row
	TextView txtName = null;
	TextView txtLabel1 = null;
	TextView txtLabel2 = null;
	TextView txtLabel3 = null;
	TextView txtLabel4 = null;
	TextView txtLabel5 = null;
	TextView txtSummary = null;
	LinearLayout viewGroup1 = null;
	LinearLayout viewGroup2 = null;
	
	// label & badge
	TextView txtBadge = null;
	
	// check box or radio button
	CheckBox chkBox = null;
	RadioButton radioButton = null;
	
	// etc
	ProgressBar progressBar = null;
	ImageButton btnSubmenu = null;
	ImageButton btnPlay = null;
	
	// newsfeed
	RelativeLayout viewGroupNewsFeedMusic = null;

	// music share
	LinearLayout viewGroupMusicShare = null;

	/**
	 * Cached by getFrameLayoutGroup from the viewFrameLayoutGroup id.
	 */
	FrameLayout viewFrameLayoutGroup = null;
	
	// chat start
	LinearLayout viewGroupChatText = null;
	LinearLayout viewGroupChatPhoto = null;
	LinearLayout viewGroupChatYoutube = null;
	LinearLayout viewGroupChatNotice = null;
	// chat end

	public ListCellWrapper(View base) {
		this.base = base;
	}

	public ImageView getPicView() {
		// A null field means the view has not been found yet. If the layout lacks the id,
		// findViewById gives null, the field stays null and the search runs again on the next
		// call.
		if (picView == null) {
			// The cast throws ClassCastException if the id in this layout belongs to a view of
			// another class.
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

	public TextView getTitleView() {
		if (txtTitle == null) {
			txtTitle = (TextView) base.findViewById(R.id.txtTitle);
		} 
		return txtTitle;
	}

	/**
	 * The comment writer puts the formatted date here, and the subscribe writer puts the
	 * description.
	 */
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
	
	/**
	 * Holds the comment text in comment rows and the price in subscription rows.
	 */
	public TextView getSummaryView() {
		if (txtSummary == null) {
			txtSummary = (TextView) base.findViewById(R.id.txtSummary);
		}
		return txtSummary;
	}
	
	/**
	 * The comment writer switches this group between VISIBLE and GONE according to who wrote the
	 * comment.
	 */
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
	
	public FrameLayout getFrameLayoutGroup() {
		if (viewFrameLayoutGroup == null) {
			viewFrameLayoutGroup = (FrameLayout) base.findViewById(R.id.viewFrameLayoutGroup);
		}
		return viewFrameLayoutGroup;
	}
	
	public LinearLayout getViewGroupChatText() {
		if (viewGroupChatText == null) {
			// The getter names the chat text group, the layout id is viewGroupText.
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
		// Named like the chat getters, but it caches into viewGroupMusicShare using the
		// viewGroupMusicShare id.
		if (viewGroupMusicShare == null) {
			viewGroupMusicShare = (LinearLayout) base.findViewById(R.id.viewGroupMusicShare);
		}
		return viewGroupMusicShare;
	}
	
	public TextView getNameView() {
		if (txtName == null) {
			txtName = (TextView) base.findViewById(R.id.txtName);
		}
		return txtName;
	}
	
	/**
	 * Each of the five labels has its own cached field; the like-list writer puts the member name
	 * in label 1.
	 */
	public TextView getLabelView1() {
		if(txtLabel1 == null) {
			txtLabel1 = (TextView)base.findViewById(R.id.txtLabel1);
		}
		return txtLabel1;
	}
	
	public TextView getLabelView2() {
		if(txtLabel2 == null) {
			txtLabel2 = (TextView)base.findViewById(R.id.txtLabel2);
		}
		
		return txtLabel2;
	}
	
	public TextView getLabelView3() {
		if(txtLabel3 == null) {
			txtLabel3 = (TextView)base.findViewById(R.id.txtLabel3);
		}
		return txtLabel3;
	}
	
	public TextView getLabelView4() {
		if(txtLabel4 == null) {
			txtLabel4 = (TextView)base.findViewById(R.id.txtLabel4);
		}
		return txtLabel4;
	}
	
	public TextView getLabelView5() {
		if(txtLabel5 == null) {
			txtLabel5 = (TextView)base.findViewById(R.id.txtLabel5);
		}
		return txtLabel5;
	}
	
	public TextView getBadgeView() {
		if(txtBadge == null) {
			txtBadge = (TextView)base.findViewById(R.id.txtBadge);
		}
		return txtBadge;
	}

	public CheckBox getCheckBox() {
		if (chkBox == null) {
			// The layout id is the lowercase checkbox, not chkBox.
			chkBox = (CheckBox) base.findViewById(R.id.checkbox);
		}
		return chkBox;
	}
	
	public RadioButton getRadioButton() {
		if (radioButton == null) {
			// Found through the rdo id; CellYoutubeSearch uses it for single selection and hides
			// it in YOUTUBE_MUSIC.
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

	public ImageButton getPlayButton() {
		if (btnPlay == null) {
			btnPlay = (ImageButton) base.findViewById(R.id.btnPlay);
		}
		return btnPlay;
	}
}
