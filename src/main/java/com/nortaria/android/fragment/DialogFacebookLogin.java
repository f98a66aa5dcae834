/*
 * Runs a non-cancellable loading dialog that drives a Facebook sign-in through FacebookController
 * as a chain of callbacks: connect, then load the user's info, then register, with each step
 * started from the previous step's callback. The CallbackManager made in onCreateView receives the
 * activity results forwarded from onActivityResult, so it exists before onActivityCreated calls
 * connect. A cancel or a missing permission closes the dialog, and a network failure at any step
 * shows a toast and then closes it. A successful register tells the host activity through
 * DialogLogin.OnUserLoginStatusListener. When a user is already logged in, no connection is
 * started and onStart closes the dialog.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

public class DialogFacebookLogin extends DialogFragment implements FacebookController.OnFacebookConnectListener, FacebookController.OnRegisterListener, FacebookController.OnUserInfoLoadListener {
    /**
     * Created again every time the view is built; onActivityResult passes each result to it so the
     * Facebook SDK can complete the login it started in connect.
     */
    CallbackManager mCallbackManager;

    public static DialogFacebookLogin newInstance() {
        DialogFacebookLogin fragment = new DialogFacebookLogin();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its callback manager and loaded info, across configuration
        // changes; only the view is rebuilt.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be created before onActivityCreated, because connect receives this manager there.
        mCallbackManager = CallbackManager.Factory.create();
        View v = inflater.inflate(R.layout.fragment_loading, container, false);
        ((TextView) v.findViewById(R.id.txtLoadingMessage)).setText(R.string.msg_connecting_facebook);

        return v;
    }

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
        // Deletes the fixed-name image in the app cache directory, if it exists, whenever the
        // fragment detaches, whether the flow succeeded or not.
        File f = new File(CommonUtils.getCacheDir(), "shary_facebook.jpg");
        if (f.exists()) {
            f.delete();
        }

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login result never reaches the SDK and none of the connect
        // callbacks below would fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are set before connect so the first callback already reaches this fragment; a
        // logged-in user skips the flow entirely.
        if (!User.isLogin()) {
            FacebookController.getInstance(getContext()).setOnConnectListener(this)
                    .setOnUserInfoLoadListener(this)
                    .setOnRegisterListener(this)
                    .connect(this, mCallbackManager);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers a dialog shown or restored while a user is already logged in: it closes without
        // doing anything.
        if (User.isLogin()) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs each time the view is torn down, including on configuration changes, because only
        // the instance is retained.
        FacebookController.getInstance(getContext()).stop();
    }

    /**
     * 페이스북 계정정보 확인을 위한 권한설정 거부시
     */
    @Override
    public void onNoFacebookPermission() {
        // The state-loss variant is used because these callbacks can arrive after the host's state
        // has been saved, where plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    /**
     * 페이스북 로그인
     */
    @Override
    public void onConnected() {
        // Step two of the chain; the result arrives in onUserInfoLoaded or
        // onUserInfoLoadNetworkError.
        FacebookController.getInstance(getContext()).getUserInfo();
    }

    /**
     * 사용자 로그인 취소시
     */
    @Override
    public void onCancelled() {
        dismissAllowingStateLoss();
    }

    /**
     * Holds the profile from the latest onUserInfoLoaded call.
     */
    FacebookUserInfo mFacebookUserInfo;

    /**
     * 소셜 정보 조회완료시
     */
    @Override
    public void onUserInfoLoaded(FacebookUserInfo info) {
        mFacebookUserInfo = info;

        // Step three; the outcome arrives in onRegisterSuccess or onRegisterNetworkError.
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
        // A host activity that does not implement the listener throws ClassCastException, which is
        // swallowed so the dialog still closes below.
        try {
            if (getActivity() != null) {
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
