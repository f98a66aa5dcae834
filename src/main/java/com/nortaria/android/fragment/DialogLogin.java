/*
 * Shows the email and password sign-in dialog, which also leads to the Facebook login dialog or
 * the registration dialog. login checks that both fields are filled, hides the keyboard, shows a
 * loading view and posts the credentials. On result 100 it stores the member data in User and
 * SettingController and opens the home screen unless the host is already HomeActivity; on result
 * 101 it shows a failure toast. It also declares OnUserLoginStatusListener, which
 * DialogFacebookLogin calls on the host activity after a successful register.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.SettingController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin extends DialogFragment {
    public static DialogLogin newInstance() {
        DialogLogin fragment = new DialogLogin();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so an answer to a pending request
        // still finds an attached fragment.
        setRetainInstance(true);
        // Back can close this dialog, but a touch outside cannot, because onCreateDialog turns
        // that off.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_member_signin, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn = (Button) view.findViewById(R.id.btnLogin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        btn = (Button) view.findViewById(R.id.btnFacebookLogin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookConnect();
            }
        });

        btn = (Button) view.findViewById(R.id.btnRegister);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog first, so the registration dialog replaces it rather than
                // stacking above it.
                dismiss();
                DialogRegister dialog = DialogRegister.newInstance();
                dialog.show(getActivity().getSupportFragmentManager(), "register");
            }
        });

        // Records a page view for analytics under this path.
        CommonUtils.setLogPageView(getActivity(), "/splash/login");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        return dialog;
    }

    private void login() {
        EditText txtPw = (EditText) getView().findViewById(R.id.txtPW);
        EditText txtEmail = (EditText) getView().findViewById(R.id.txtEmail);

        String email, upw;
        // Both values are trimmed, so " abc " is sent as "abc", and a field holding only spaces
        // counts as empty.
        email = txtEmail.getText().toString().trim();
        upw = txtPw.getText().toString().trim();

        // Checks run in order; the first empty field gets focus and a toast, and no request is
        // sent.
        if (email.equals("")) {
            txtEmail.requestFocus();
            Toast.makeText(getActivity(), getString(R.string.input_email), Toast.LENGTH_SHORT).show();
            return;
        }
        if (upw.equals("")) {
            txtPw.requestFocus();
            Toast.makeText(getActivity(), getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
            return;
        }

        // Hides the soft keyboard for the windows of both fields before the loading view appears.
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
        im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(txtPw.getWindowToken(), 0);

        // The loading view lives in the child fragment manager, so every hideLoading call below
        // must use the same manager.
        CommonUtils.showLoading(getChildFragmentManager(), getString(R.string.msg_sigining_in), false);
        final String url = getString(R.string.url_signin);
        new HttpRequest<>(getActivity(),url, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after this dialog has closed; once the fragment is
                // detached, getChildFragmentManager and getString would fail, so the whole answer
                // is dropped.
                if (isAdded()) {
                    CommonUtils.hideLoading(getChildFragmentManager());

                    try {
                        int result = response.getInt("result");
                        // 100 means signed in and 101 means rejected credentials; any other code
                        // only hides the loading view and leaves the dialog open.
                        if (result == 100) {
                            dismiss();
                            long mem_idx = response.getLong("mem_idx");
                            String mem_photo = response.getString("mem_photo");
                            String mem_name = response.getString("mem_name");
                            long device_idx = response.getLong("device_idx");
                            String regdate = response.getString("regdate");
                            String emailSubscribe = response.getString("emailsubscribe");

                            // The location choice is read from the checkbox when the response
                            // arrives, not when the button was pressed.
                            SettingController.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
                            // Email notifications are turned on only for the exact value "Y"; any
                            // other string turns them off.
                            SettingController.setNotificationEmailSetting(getActivity(), emailSubscribe.equals("Y"));

                            User.setPhoto(mem_photo);
                            User.setUserName(mem_name);
                            User.setRegdate(regdate);
                            // "E" marks an email account; DialogRegister checks for "F" to treat
                            // the account as a Facebook one.
                            User.setLogin(mem_idx, "E");
                            if (device_idx < 0) {
                                //기존 디바이스 아이디 변경처리 필요
                                User.setDeviceID("");
                            }
                            // Outside HomeActivity, the home screen is opened and the current
                            // activity is finished, so back does not return to the login screen.
                            if (!(getActivity() instanceof HomeActivity)) {
                                NaviUtils.showHome(getContext(), NaviUtils.HomeInitMode.DEFAULT);

                                getActivity().finish();
                            }
                        } else if (result == 101) {
                            Toast.makeText(getActivity(), getString(R.string.msg_fail_signin), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped field is only logged; because loading was hidden
                        // first, the user is left on an open dialog.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (isAdded()) {
                    CommonUtils.hideLoading(getChildFragmentManager());
                    Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }
            }
        }).addParam("type", "E").addParam("id", email).addParam("password", upw).post(true);
    }

    private void facebookConnect() {
        // Saves the location choice now, because the Facebook dialog has no checkbox of its own.
        SettingController.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());

        DialogFacebookLogin dialogFacebookLogin = DialogFacebookLogin.newInstance();
        // The Facebook dialog is added to the activity's fragment manager, so it outlives this
        // dialog, which closes right after.
        dialogFacebookLogin.show(getActivity().getSupportFragmentManager(), "facebook_connect");
        dismiss();
    }

    /**
     * Implemented by the host activity; DialogFacebookLogin calls onSignIn after a successful
     * register.
     */
    public interface OnUserLoginStatusListener {
        void onSignIn();
    }
}
