/*
 * Serves as both the email registration form and the profile editor, choosing the mode from
 * User.isLogin() when the view is created. In edit mode it hides the agreement and Facebook
 * controls, shows sign-out and requests the current profile to fill the fields. save checks the
 * fields and posts to the register or update URL. One handler, httpHandler, serves the profile
 * fetch, register and update requests, and picks its branch from the result code in the response,
 * compared with integer resources, not from which request was sent. photoChanged records whether a
 * picture was picked in this dialog, so that only a picked picture is uploaded.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.SettingController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRegister extends DialogFragment {
    ImageView picView;
    EditText txtStatus, txtName, txtEmail, txtPW, txtPW2;
    TextView txtPolicyAgree;
    CheckBox chkPolicy;
    /**
     * Set only by the photo selector callback; save attaches the picture only when this is true.
     */
    boolean photoChanged = false;

    public static DialogRegister newInstance() {
        DialogRegister fragment = new DialogRegister();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_member_register, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CommonUtils.setLogPageView(getActivity(), "/splash/register");

        picView = (ImageView) view.findViewById(R.id.picView);
        txtStatus = (EditText) view.findViewById(R.id.txtStatus);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtPW = (EditText) view.findViewById(R.id.txtPW);
        txtPW2 = (EditText) view.findViewById(R.id.txtPW2);
        txtPolicyAgree = (TextView) view.findViewById(R.id.txtPolicyAgree);
        chkPolicy = (CheckBox) view.findViewById(R.id.chkPolicy);

        Button btnSignout = (Button) view.findViewById(R.id.btnSignout);
        Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
        // Edit mode for a logged-in user: the button reads as update, the agreement, Facebook and
        // divider views go away, and sign-out shows.
        if (User.isLogin()) {
            btnRegister.setText(R.string.button_update);

            view.findViewById(R.id.viewGroupAgree).setVisibility(View.GONE);
            view.findViewById(R.id.btnFacebookLogin).setVisibility(View.GONE);
            btnSignout.setVisibility(View.VISIBLE);

            view.findViewById(R.id.line2).setVisibility(View.GONE);
            txtPolicyAgree.setVisibility(View.GONE);

            // Facebook accounts ("F") get no password fields. Email accounts get a new-password
            // hint, because in edit mode a blank password is simply not sent.
            if (User.getAccountType().equals("F")) {
                txtPW.setVisibility(View.GONE);
                txtPW2.setVisibility(View.GONE);
            } else {
                txtPW.setHint(R.string.hint_signin_new_pw);
            }
        } else {
            // Links in the policy text become clickable only in register mode, where that text is
            // visible.
            txtPolicyAgree.setMovementMethod(LinkMovementMethod.getInstance());
        }
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback swaps the shown picture for the chosen bitmap and marks it as
                // changed; nothing is uploaded until save.
                DialogPhotoSelector dialog = DialogPhotoSelector.newInstance(1024, 1024, 1, 1, new DialogPhotoSelector.PhotoSelectorListener() {
                    @Override
                    public void onSelected(Bitmap bitmap) {
                        photoChanged = true;
                        picView.setImageBitmap(bitmap);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "photoselector");
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.setLogEvent(getActivity(), "login", "register>direct register", null);
                save();
            }
        });

        Button btnFacebook = (Button) view.findViewById(R.id.btnFacebookLogin);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook sign-up needs the terms checkbox. The location choice is saved before
                // the handoff, because the Facebook dialog has no checkbox of its own.
                if (!chkPolicy.isChecked()) {
                    Toast.makeText(getActivity(), getString(R.string.msg_agree_terms), Toast.LENGTH_SHORT).show();
                } else {
                    CommonUtils.setLogEvent(getActivity(), "login", "facebook>login", null);

                    SettingController.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
                    DialogFacebookLogin dialogFacebookLogin = DialogFacebookLogin.newInstance();
                    dialogFacebookLogin.show(getActivity().getSupportFragmentManager(), "facebook_connect");
                    dismiss();
                }
            }
        });
        btnSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out and closes the dialog; nothing in this dialog changes the screen beyond
                // that.
                User.logout(getActivity());
                dismiss();
            }
        });

        // Runs last, after every listener is set, so the fields can be filled when the profile
        // arrives.
        if (User.isLogin()) {
            getUserInfo();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        // Keeps the keyboard hidden when the dialog opens, and resizes the window when the
        // keyboard appears so the lower fields stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    private void getUserInfo() {
        CommonUtils.showLoading(getChildFragmentManager(), "", false);
        // A GET with the shared handler; its answer should come back with the editinfo result
        // code.
        new HttpRequest<>(getActivity(), R.string.url_member_editinfo, JSONObject.class, httpHandler).get();
    }

    /**
     * Declared with the raw listener type, so the call sites pass it without type checks; it
     * decides what happened only from the result value.
     */
    HttpRequest.RequestListener httpHandler = new HttpRequest.RequestListener<JSONObject>() {
        @Override
        public void onSuccess(JSONObject root) {
            // Drops answers that arrive after the fragment has detached, since getResources and
            // getChildFragmentManager need an attached fragment.
            if (!isAdded()) {
                return;
            }
            CommonUtils.hideLoading(getChildFragmentManager());
            try {
                int result = root.getInt("result");
                // Registration succeeded: stores the new member like an email login, clears the
                // device ID, closes the dialog and opens home unless the host is already
                // HomeActivity.
                if (result == getResources().getInteger(R.integer.result_code_register_ok)) {
                    String mem_photo = root.getString("mem_photo");
                    String mem_name = root.getString("mem_name");
                    String regdate = root.getString("regdate");
                    String emailSubscribe = root.getString("emailsubscribe");

                    User.setPhoto(mem_photo);
                    User.setUserName(mem_name);
                    User.setRegdate(regdate);
                    SettingController.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
                    SettingController.setNotificationEmailSetting(getActivity(), emailSubscribe.equals("Y"));
                    User.setLogin(root.getLong("mem_idx"), "E");
                    User.setDeviceID("");
                    dismiss();

                    if (!(getActivity() instanceof HomeActivity)) {
                        NaviUtils.showHome(getContext(), NaviUtils.HomeInitMode.DEFAULT);
                        getActivity().finish();
                    }
                } else if (result == getResources().getInteger(R.integer.result_code_register_email_dbl)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_fail_email_exist), Toast.LENGTH_SHORT).show();
                } else if (result == getResources().getInteger(R.integer.result_code_member_editinfo_ok)) {
                    JSONObject data = root.getJSONObject("data");
                    String mem_photo = data.getString("mem_photo");
                    String mem_name = data.getString("mem_name");
                    String mem_email = data.getString("mem_email");
                    String mem_status = data.getString("mem_status");
                    txtEmail.setText(mem_email);
                    txtName.setText(mem_name);
                    txtStatus.setText(mem_status);
                    ImageLoadController.load(getActivity(), mem_photo, R.drawable.ic_default_user_square, picView);
                } else if (result == getResources().getInteger(R.integer.result_code_member_update_ok)) {
                    JSONObject data = root.getJSONObject("data");
                    String mem_photo = data.getString("mem_photo");
                    String mem_name = data.getString("mem_name");
                    if (!mem_photo.equals("")) {
                        User.setPhoto(mem_photo);
                    }
                    User.setUserName(mem_name);
                    BroadcastController.sendUserInfoUpdated();

                    dismiss();
                }
            } catch (JSONException e) {
                // A missing field is only logged; the loading view was already hidden, so the
                // dialog stays open.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed() {
            if (isAdded()) {
                CommonUtils.hideLoading(getChildFragmentManager());
                Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Checks fields in this order and stops at the first failure: name; then, in register mode
     * only, both passwords and the terms box; then the password match, email presence and email
     * format.
     */
    private void save() {
        if (txtName.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.input_username), Toast.LENGTH_SHORT).show();
        } else {
            if (!User.isLogin()) {
                if (txtPW.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
                    return;
                } else if (txtPW2.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!chkPolicy.isChecked()) {
                    Toast.makeText(getActivity(), getString(R.string.msg_agree_terms), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Applies in both modes. In edit mode, two blank fields match, so a blank password
            // passes; "abc" against a blank second field fails here.
            if (!txtPW2.getText().toString().trim().equals(txtPW.getText().toString().trim())) {
                Toast.makeText(getActivity(), getString(R.string.input_signin_pw_notmatch), Toast.LENGTH_SHORT).show();
            } else if (txtEmail.getText().toString().trim().equals("") || txtEmail.getText().toString().trim().toLowerCase(Locale.getDefault()).equals("null")) {
                Toast.makeText(getActivity(), getString(R.string.input_email), Toast.LENGTH_SHORT).show();
            } else if (!CommonUtils.isValidEmail(txtEmail.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.input_valid_email), Toast.LENGTH_SHORT).show();
            } else {
                CommonUtils.showLoading(getChildFragmentManager(), "", false);
                // Register mode sends mem_type "E" and an empty Facebook ID, marking an email
                // account.
                if (!User.isLogin()) {
                    String url = getString(R.string.url_register);
                    HttpRequest http = new HttpRequest<>(getActivity(), url, JSONObject.class, httpHandler)
                            .addParam("mem_name", txtName.getText().toString().trim())
                            .addParam("mem_email", txtEmail.getText().toString().trim())
                            .addParam("mem_pwd", txtPW.getText().toString().trim())
                            .addParam("mem_status", txtStatus.getText().toString().trim())
                            .addParam("mem_type", "E")
                            .addParam("mem_facebook_id", "");
                    // The cast holds because setImageBitmap in the selector callback sets a
                    // BitmapDrawable; without photoChanged, the placeholder or fetched photo would
                    // be sent.
                    if (photoChanged && picView.getDrawable() != null) {
                        http.attachImage("file", ((BitmapDrawable) picView.getDrawable()).getBitmap(), true);
                    }
                    http.post(true);
                } else {
                    String url = getString(R.string.url_member_update);
                    HttpRequest http = new HttpRequest<>(getActivity(), url, JSONObject.class, httpHandler)
                            .addParam("mem_name", txtName.getText().toString().trim())
                            .addParam("mem_email", txtEmail.getText().toString().trim())
                            .addParam("mem_status", txtStatus.getText().toString().trim());
                    if (photoChanged && picView.getDrawable() != null) {
                        http.attachImage("file", ((BitmapDrawable) picView.getDrawable()).getBitmap(), true);
                    }
                    // A blank password field sends no mem_pwd in the update request.
                    if (!txtPW.getText().toString().trim().equals("")) {
                        http.addParam("mem_pwd", txtPW.getText().toString().trim());
                    }
                    http.post(true);
                }
            }
        }
    }
}
