/*
 * Shows a non-cancelable "connecting to Facebook" loading dialog while FacebookController runs the
 * sign-in chain through this fragment's callbacks. Connecting leads to onConnected, which asks for
 * user info; onUserInfoLoaded then asks the controller to register; onRegisterSuccess tells the
 * host activity about the sign-in. Every failure or cancel callback closes the dialog with
 * dismissAllowingStateLoss. The chain starts only when User reports no login, and the controller
 * is stopped when the view is destroyed.
 */
package com.nortaria.android.fragment.signin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.nortaria.android.R;
import com.nortaria.android.controller.facebook.FacebookController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.facebook.FacebookUserInfo;
import com.nortaria.android.utils.CommonUtils;

import java.io.File;

public class DialogFacebookLogin extends DialogFragment implements
        FacebookController.OnFacebookConnectListener,
        FacebookController.OnRegisterListener, FacebookController.OnUserInfoLoadListener {
    public static DialogFacebookLogin newInstance() {
        DialogFacebookLogin f = new DialogFacebookLogin();
        return f;
    }

    // model
    FacebookUserInfo mFacebookUserInfo;
    /**
     * Created in onCreateView, which runs before onActivityCreated, so it is already set when
     * connect receives it and when Facebook results reach onActivityResult.
     */
    CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment, and the listeners it registered on the
        // controller, across configuration changes.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCallbackManager = CallbackManager.Factory.create();
        View v = inflater.inflate(R.layout.fragment_loading, container, false);
        TextView txtLoadingMessage = (TextView) v.findViewById(R.id.txtLoadingMessage);
        txtLoadingMessage.setText(R.string.msg_connecting_facebook);
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        return dialog;
    }

    @Override
    public void onDetach() {
        // Removes the cached image with this fixed name from the CommonUtils cache directory
        // whenever the fragment detaches; a missing file is skipped.
        File f = new File(CommonUtils.getCacheDir(), "shary_facebook.jpg");
        if (f.exists()) {
            f.delete();
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through this forward, so without it the
        // connect started in onActivityCreated would get no answer.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!User.isLogin()) {
            FacebookController.getInstance(getContext())
                    .setOnConnectListener(this)
                    .setOnUserInfoLoadListener(this)
                    .setOnRegisterListener(this)
                    .connect(this, mCallbackManager);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (User.isLogin()) {
            // Covers a login that finished while the dialog was stopped, so a user who is already
            // signed in does not see the loading screen again.
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FacebookController.getInstance(getContext()).stop();
    }

    @Override
    public void onNoFacebookPermission() {
        // All callbacks use the state-loss variant because they can arrive after the activity
        // saved its state, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onConnected() {
        FacebookController.getInstance(getContext()).getUserInfo();
    }

    @Override
    public void onCancelled() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onUserInfoLoaded(FacebookUserInfo info) {
        mFacebookUserInfo = info;
        FacebookController.getInstance(getContext()).register();
    }

    @Override
    public void onNetworkError() {
        Toast.makeText(getContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    @Override
    public void onUserInfoLoadNetworkError() {
        Toast.makeText(getContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    @Override
    public void onRegisterSuccess() {
        try {
            if (getActivity() != null) {
                // If the activity does not implement the listener, the cast throws and the
                // exception is caught, so the dialog still closes below.
                DialogLogin.OnUserLoginStatusListener listener = (DialogLogin.OnUserLoginStatusListener) getActivity();
                if (listener != null) {
                    listener.onSignIn();
                }
            }
        } catch (ClassCastException e) {

        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onRegisterNetworkError() {
        Toast.makeText(getContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }
}
