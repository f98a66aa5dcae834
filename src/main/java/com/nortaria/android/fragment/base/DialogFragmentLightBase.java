/*
 * A dialog frame with a toolbar title, an optional icon, and OK and Close buttons, into which
 * subclasses place their own content layout. Subclasses store their choices through the protected
 * setters before the views exist. onCreateView inflates the frame and the content, and
 * onViewCreated binds the views and applies the stored values. Button clicks go to overridable
 * hooks: the positive hook does nothing, and Close dismisses the dialog.
 */
package com.nortaria.android.fragment.base;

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

@Deprecated
public class DialogFragmentLightBase extends DialogFragment {

    /**
     * -1 means unset; each resource value is applied only when it is greater than zero.
     */
    int mLayoutRes = -1;
    int mIconRes = -1;
    String mTitle;
    int mCloseButtonLabelRes = -1;

    int mOptMenuRes = -1;

    View contentLayoutView;

    Button btnOK;
    Button btnClose;
    LinearLayout viewGroupButton;
    Toolbar mToolbar;

    View buttonSeparator;
    View titleView;

    boolean mFullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);

        // The style is chosen here, so setFullScreen has an effect only if it is called before
        // onCreate.
        if (!mFullScreen) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Shary_DialogTransParent);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Base_Theme_AppCompat_Light_DialogWhenLarge);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_layout_light, container, false);

        //Get Layout
        if (mLayoutRes > 0) {
            // The content is inflated without a parent and attached to contentView in
            // onViewCreated.
            contentLayoutView = inflater.inflate(mLayoutRes, null);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set Content
        if (contentLayoutView != null) {
            LinearLayout contentView = (LinearLayout) view.findViewById(R.id.contentView);
            contentView.addView(contentLayoutView);
        }


        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.action_bar_title_color_light));
        ImageView mIcon = (ImageView) view.findViewById(R.id.icon);

        TextView mTxtTitle = (TextView) view.findViewById(R.id.title);
        btnOK = (Button) view.findViewById(R.id.btnOK);
        btnClose = (Button) view.findViewById(R.id.btnClose);
        buttonSeparator = view.findViewById(R.id.buttonSeparator);
        viewGroupButton = (LinearLayout) view.findViewById(R.id.viewGroupButton);
        titleView = mTxtTitle;

        if (mIconRes > 0) {
            mIcon.setImageResource(mIconRes);
        }

        // A title stored before the view existed is applied here; setTitle(String) also updates
        // the toolbar directly once the view exists.
        if (mTitle != null) {
            mToolbar.setTitle(mTitle);
        }

        if (mCloseButtonLabelRes > 0) {
            btnClose.setText(mCloseButtonLabelRes);
        }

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

        if (mOptMenuRes > 0) {
            mToolbar.inflateMenu(mOptMenuRes);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The system title bar is removed because the toolbar in the layout shows the title.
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
     * Needs an attached fragment for getString, and unlike the String overload it only stores the
     * title, so a call after onViewCreated does not change the toolbar.
     */
    protected void setTitle(int res) {
        mTitle = getString(res);
    }

    protected void setTitle(String title) {
        mTitle = title;

        if (getView() != null) {
            mToolbar.setTitle(title);
        }
    }

    protected void setOptionMenu(int menuRes) {
        mOptMenuRes = menuRes;
    }

    /**
     * hideButtons and hidePositiveButton use views bound in onViewCreated, so they must be called
     * after it.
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

    protected void onCloseButtonClick(View view) {
        dismiss();
    }

    protected void setCloseButtonLabel(int labelRes) {
        mCloseButtonLabelRes = labelRes;
    }

    protected void setFullScreen(boolean full) {
        mFullScreen = full;
    }

    protected Toolbar getToolbar() {
        return mToolbar;
    }

}
