/*
 * Shows a sign-in dialog that offers email login, Facebook login and registration. Before the
 * login and Facebook actions run, a location-permission check applies when the location checkbox
 * is ticked. If that check returns false, onRequestPermissionsResult later resumes the action for
 * the matching request code. Email login checks both fields, posts them to the sign-in URL and, on
 * a success code, stores the returned member data and settings. The checkbox is shared state: it
 * decides the permission check, it is rewritten from the grant result, and it is saved as the
 * location setting.
 */
package com.nortaria.android.fragment.signin;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.nortaria.android.activity.SplashActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin extends DialogFragment {
    /**
     * Request codes let onRequestPermissionsResult tell which action to resume, so the two values
     * must differ.
     */
    private static final int PERMISSION_REQUEST_LOCATION_LOGIN = 10;
    private static final int PERMISSION_REQUEST_LOCATION_FACEBOOK = 11;

    public static DialogLogin newInstance() {
        DialogLogin f = new DialogLogin();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object, and its checkbox field, across
        // configuration changes.
        setRetainInstance(true);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_member_signin, container, false);


        return v;
    }

    /**
     * Assigned in onViewCreated and read by checkPermission, login, facebookConnect and the
     * permission callback, so none of these may run before the view exists.
     */
    private CheckBox mCheckUseLocation;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCheckUseLocation = (CheckBox) getView().findViewById(R.id.chkLocationAgree);
        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(mOnClickListener);
        Button btnFacebook = (Button)view.findViewById(R.id.btnFacebookLogin);
        btnFacebook.setOnClickListener(mOnClickListener);
        Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(mOnClickListener);

        CommonUtils.setLogPageView(getActivity(), "/splash/login");
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Register dismisses this dialog, then shows the register dialog on the activity's
            // fragment manager, so only one of the two stays on screen.
            if (view.getId() == R.id.btnRegister) {
                dismiss();
                DialogRegister d = DialogRegister.newInstance();
                d.show(getActivity().getSupportFragmentManager(), "register");
            } else if (view.getId() == R.id.btnLogin) {
                // check location permission
                if (checkPermission(PERMISSION_REQUEST_LOCATION_LOGIN)) {
                    login();
                }
            } else if(view.getId() == R.id.btnFacebookLogin) {
                if (checkPermission(PERMISSION_REQUEST_LOCATION_FACEBOOK)) {
                    facebookConnect();
                }
            }
        }
    };

    /**
     * An unticked checkbox returns true, so the action goes ahead without asking for location. A
     * ticked one delegates to PermissionUtils with the given request code, and false makes the
     * caller wait for the permission callback.
     */
    private boolean checkPermission(int requestCode) {
        boolean useLocation = mCheckUseLocation.isChecked();
        if (useLocation) {
            return PermissionUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
        } else {
            return true;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here because window features must be set before the
        // dialog gets its content view.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close the dialog, but setCancelable(true) in onCreate still lets the
        // back key cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        return dialog;
    }

    public interface OnUserLoginStatusListener {
        void onSignIn();
    }

    /**
     * The isAdded guard matters because login can also run from the delayed handler after the
     * fragment is gone. Email is checked first, so with both fields empty only the email prompt
     * appears, and trimming makes an all-space value count as empty.
     */
    private void login() {
        if (isAdded()) {
            EditText txtPw = (EditText) getView().findViewById(R.id.txtPW);
            EditText txtEmail = (EditText) getView().findViewById(R.id.txtEmail);
            final String email = txtEmail.getText().toString().trim();
            final String upw = txtPw.getText().toString().trim();
            if (email.equals("")) {
                txtEmail.requestFocus();
                Toast.makeText(getActivity(), getString(R.string.input_email), Toast.LENGTH_SHORT).show();
            } else if (upw.equals("")) {
                txtPw.requestFocus();
                Toast.makeText(getActivity(), getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
            } else {
                // hide kb
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(txtPw.getWindowToken(), 0);
                //sign in
                CommonUtils.showLoading(getChildFragmentManager(), getString(R.string.msg_sigining_in), false);
                // A non-cancelable loading indicator is shown before the request, and each
                // callback below hides it again.
                String url = getString(R.string.url_signin);

                // Posts type "E", the trimmed email as id and the trimmed password as form
                // parameters.
                new HttpRequest<JSONObject>(url, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response can arrive after the dialog is removed, and then nothing is
                        // updated.
                        if (isAdded()) {
                            CommonUtils.hideLoading(getChildFragmentManager());
                            try {
                                int result = response.getInt("result");
                                // Only 100 counts as success and 101 shows the failure message.
                                // Any other code leaves the dialog open with no message, and a
                                // missing key lands in the JSONException handler.
                                if (result == 100) {
                                    dismiss();
                                    long mem_idx = response.getLong("mem_idx");
                                    String mem_photo = response.getString("mem_photo");
                                    String mem_name = response.getString("mem_name");
                                    long device_idx = response.getLong("device_idx");
                                    String regdate = response.getString("regdate");
                                    String emailSubscribe = response.getString("emailsubscribe");

                                    // The checkbox value saved here may have been cleared by a
                                    // denied permission request.
                                    SettingController.setLocationSetting(getActivity(), mCheckUseLocation.isChecked());
                                    // Only "Y" turns email notifications on, so any other value
                                    // turns them off.
                                    SettingController.setNotificationEmailSetting(getActivity(), emailSubscribe.equals("Y"));
                                    User.setPhoto(mem_photo);
                                    User.setUserName(mem_name);
                                    User.setRegdate(regdate);
                                    // "E" matches the type parameter sent with the request.
                                    User.setLogin(mem_idx, "E");
                                    // A negative device index clears the stored device ID, while
                                    // zero or above leaves it as it was.
                                    if (device_idx < 0) {
                                        User.setDeviceID("");
                                    }
                                    // Only on the splash screen does login go on to the home
                                    // screen and finish the activity. Elsewhere the dialog is just
                                    // dismissed.
                                    if (getActivity() instanceof SplashActivity) {
                                        NaviUtils.showHome(getContext(), NaviUtils.HomeInitMode.DEFAULT);
                                        getActivity().finish();
                                    }
                                } else if (result == 101) {
                                    Toast.makeText(getActivity(), getString(R.string.msg_fail_signin), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed () {
                        // Network failure hides the loading indicator and shows a generic error,
                        // and the dialog stays open for a retry.
                        if (isAdded()) {
                            CommonUtils.hideLoading(getChildFragmentManager());
                            Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).addParam("type", "E").addParam("id", email).addParam("password", upw).post();
            }
        }

    }

    /**
     * Saves the location choice before handing off to the Facebook dialog. The new dialog is shown
     * before this one is dismissed, and an IllegalStateException from either fragment transaction
     * is caught and printed.
     */
    private void facebookConnect() {
        if (isAdded()) {
            try {
                SettingController.setLocationSetting(getActivity(), mCheckUseLocation.isChecked());
                DialogFacebookLogin f = DialogFacebookLogin.newInstance();
                f.show(getActivity().getSupportFragmentManager(), "facebook_connect");
                dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored here, apart from the super call. The checkbox is set to
        // the grant result, so a denial unticks it and the resumed action goes ahead without
        // location.
        if (requestCode == PERMISSION_REQUEST_LOCATION_LOGIN || requestCode == PERMISSION_REQUEST_LOCATION_FACEBOOK) {
            // results are empty when the permission request was cancelled
            mCheckUseLocation.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // The action is resumed whether the permission was granted or not. It runs after 500
            // ms through a Handler on the calling thread's looper, and login or facebookConnect is
            // called directly, so checkPermission is not run again.
            if (requestCode == PERMISSION_REQUEST_LOCATION_LOGIN) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        login();
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        facebookConnect();
                    }
                }, 500);
            }
        }
    }
}
