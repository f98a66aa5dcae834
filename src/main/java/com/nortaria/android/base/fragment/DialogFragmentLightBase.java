/*
 * A base dialog fragment that places a subclass's content layout inside a shared frame with a
 * toolbar, icon, title and OK/Close buttons. Subclasses set their configuration through the
 * protected setters before the view exists. onCreate picks the style from mFullScreen, and
 * onCreateView inflates the content layout. onViewCreated inserts that layout into the frame and
 * applies the icon, title, close label and toolbar menu. OK calls onPositiveButtonClick, which is
 * empty here, and Close calls onCloseButtonClick, which dismisses the dialog.
 */
package com.nortaria.android.base.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.android.R;

public class DialogFragmentLightBase extends DialogFragment {
	
	/**
	 * -1 means unset; each resource id is applied only when it is greater than 0.
	 */
	int mLayoutRes = -1;
	int mIconRes = -1;
	int mCloseButtonLabelRes = -1;
	int mOptMenuRes = -1;
	String mTitle;
	View contentLayoutView;
	Button btnOK;
	Button btnClose;
	View buttonSeparator;
	LinearLayout viewGroupButton;
	View titleView;
	boolean mFullScreen = false;
	Toolbar mToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setCancelable(true);
		
		 // The style is chosen only here, so setFullScreen has to be called before onCreate to
		 // take effect.
		 if(!mFullScreen) {
	            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Shary_DialogTransParent);
	     } else {
	    	 setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Base_Theme_AppCompat_Light_DialogWhenLarge); 
	     }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The shared frame is inflated with the container; the content layout is inflated without
		// a parent and added to contentView in onViewCreated.
		View v = inflater.inflate(R.layout.dialog_layout_light, container, false);
		
		if(mLayoutRes > 0)
			contentLayoutView = inflater.inflate(mLayoutRes, null);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (contentLayoutView != null) {
			LinearLayout contentView = (LinearLayout) view.findViewById(R.id.contentView);
			contentView.addView(contentLayoutView);
		}
		
		// The title text goes to the toolbar; the layout's title TextView is only kept in
		// titleView.
		mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.action_bar_title_color_light));
		
		ImageView mIcon = (ImageView) view.findViewById(R.id.icon);
		TextView mTxtTitle = (TextView) view.findViewById(R.id.title);
		
		btnOK = (Button) view.findViewById(R.id.btnOK);
		btnClose = (Button) view.findViewById(R.id.btnClose);
		buttonSeparator = view.findViewById(R.id.buttonSeparator);
		viewGroupButton = (LinearLayout) view.findViewById(R.id.viewGroupButton);
		
		titleView = mTxtTitle;
		
		if(mIconRes > 0) {
			mIcon.setImageResource(mIconRes);
		}
		
		if(mTitle != null) {
			mToolbar.setTitle(mTitle);
		}
		
		if(mCloseButtonLabelRes > 0)
			btnClose.setText(mCloseButtonLabelRes);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonClick(v);
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseButtonClick(v);
			}
		});
		
		// The menu is inflated only here, so setOptionMenu must be called before the view is
		// created.
		if(mOptMenuRes > 0) {
			mToolbar.inflateMenu(mOptMenuRes);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The dialog has no title bar, is cancelled by a touch outside, uses a centre-expand
        // window animation and has a transparent window background.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);

		return dialog;
	}

	protected void setLayoutResource(int layoutRes) {
		mLayoutRes = layoutRes;
	}
	
	/**
	 * Only stores the string, which onViewCreated applies; getString needs the fragment to be
	 * attached.
	 */
	protected void setTitle(int res) {
		mTitle = getString(res);
	}
	
	/**
	 * When the view exists, the toolbar changes at once; otherwise the title is applied in
	 * onViewCreated.
	 */
	protected void setTitle(String title) {
		mTitle = title;
		if(getView() != null) {
			mToolbar.setTitle(title);
		}
	}
	
	protected void setOptionMenu(int menuRes) {
		mOptMenuRes = menuRes;
	}
	
	/**
	 * Both hide methods use views looked up in onViewCreated, so they must be called after it.
	 */
	protected void hideButtons() {
		viewGroupButton.setVisibility(View.GONE);
	}
	
	protected void hidePositiveButton() {
		btnOK.setVisibility(View.GONE);
		buttonSeparator.setVisibility(View.GONE);
	}
	
	protected void onPositiveButtonClick(View view) {
	}
	
	/**
	 * Overriding this replaces the default dismiss on Close.
	 */
	protected void onCloseButtonClick(View view) {
		dismiss();
	}
	
	protected void setCloseButtonLabel(int labelRes) {
		mCloseButtonLabelRes = labelRes;
	}
	
	protected void setFullScreen(boolean full) {
		mFullScreen = full;
	}
	
	protected Toolbar getToolbar(){
		return mToolbar;
	}
}
