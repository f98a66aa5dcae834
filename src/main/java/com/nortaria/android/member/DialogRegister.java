/*
 * Shows a dialog that either registers a new email account or, when a member is already logged in,
 * edits that member's profile. onViewCreated binds the form views and switches the layout between
 * the two modes; in edit mode it also requests the current profile to fill the form. save checks
 * the fields and posts either a register or an update request. All three requests share
 * httpHandler, which tells the responses apart by result code and then stores user data, fills the
 * form or closes the dialog. The bound views and photoChanged are the state these steps share.
 */
package com.nortaria.android.member;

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
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.common.Settings;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no arguments, so the dialog chooses between register and edit mode only from the stored
 * login state at the time its view is created.
 */
public class DialogRegister extends DialogFragment {
    public static DialogRegister newInstance(){
        DialogRegister f = new DialogRegister();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Lets back-press close the dialog and removes the title bar, using the transparent dialog
        // style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_member_register, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //analytics
        Lib.setLogPageView(getActivity(), "/splash/register");

        //ui binding
        picView = (ImageView) view.findViewById(R.id.picView);
        txtStatus = (EditText) view.findViewById(R.id.txtStatus);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtEmail=(EditText) view.findViewById(R.id.txtEmail);
        txtPW = (EditText)view.findViewById(R.id.txtPW);
        txtPW2 = (EditText)view.findViewById(R.id.txtPW2);
        txtPolicyAgree = (TextView)view.findViewById(R.id.txtPolicyAgree);
        chkPolicy = (CheckBox)view.findViewById(R.id.chkPolicy);
        Button btnSignout = (Button) view.findViewById(R.id.btnSignout);

        Button btnRegister = (Button)view.findViewById(R.id.btnRegister);


        // Edit mode: the button becomes an update button, and the terms agreement, Facebook login,
        // divider and policy text are hidden, since they only apply to a new registration.
        if(User.isLogin(getActivity())){
            btnRegister.setText(R.string.button_member_update);
            view.findViewById(R.id.viewGroupAgree).setVisibility(View.GONE);
            view.findViewById(R.id.btnFacebookLogin).setVisibility(View.GONE);
            btnSignout.setVisibility(View.VISIBLE);

            view.findViewById(R.id.line2).setVisibility(View.GONE);
            txtPolicyAgree.setVisibility(View.GONE);

            // Accounts of type "F" get no password fields here. Other accounts get the
            // new-password hint, because save sends a password on update only when the field is
            // non-blank.
            if(User.getAccountType(getActivity()).equals("F")){
                txtPW.setVisibility(View.GONE);
                txtPW2.setVisibility(View.GONE);
            }else{
                txtPW.setHint(R.string.hint_signin_new_pw);
            }

        }else{
            //make agree link clickable
            txtPolicyAgree.setMovementMethod(LinkMovementMethod.getInstance());
        }


        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A picked photo replaces the preview and sets photoChanged, which is the only way
                // save will upload the image.
                DialogPhotoSelector.newInstance(1024, 1024, 1, 1, new DialogPhotoSelector.PhotoSelectorListener() {
                    @Override
                    public void onSelected(Bitmap bitmap) {
                        photoChanged = true;
                        picView.setImageBitmap(bitmap);
                    }
                }).show(getActivity().getSupportFragmentManager(), "photoselector");
            }
        });




        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Lib.setLogEvent(getActivity(), "login", "register>direct register", null);

                save();
            }
        });


        //facebook connect
        Button btnFacebook = (Button) view.findViewById(R.id.btnFacebookLogin);

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View arg0) {
                // The Facebook path needs the same terms agreement as email registration. It
                // stores the location-tracking choice first, shows DialogFacebookConnect, and then
                // dismisses this dialog.
                if(!chkPolicy.isChecked()) {
                    Toast.makeText(getActivity() ,getString(R.string.msg_agree_terms), Toast.LENGTH_SHORT).show();
                }else {
                    Lib.setLogEvent(getActivity(), "login", "facebook>login", null);
                    //set agreement for location track.
                    Settings.setLocationSetting(getActivity(), ((CheckBox)(getView().findViewById(R.id.chkLocationAgree))).isChecked());

                    DialogFacebookConnect f = DialogFacebookConnect.newInstance();
                    f.show(getActivity().getSupportFragmentManager(), "facebook_connect");

                    dismiss();
                }

            }
        });

        btnSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.logout(getActivity());
            }
        });

        // Runs after every view is bound, because the editinfo response writes into txtEmail,
        // txtName, txtStatus and picView.
        if(User.isLogin(getActivity())){
            getUserInfo();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        // The window resizes when the keyboard opens, and the keyboard stays hidden until a field
        // is touched.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    /**
     * Bound in onViewCreated and read by save and httpHandler, so neither may run before the view
     * exists.
     */
    ImageView picView;
    EditText txtStatus;
    EditText txtName;
    EditText txtEmail;
    EditText txtPW;
    EditText txtPW2;
    TextView txtPolicyAgree;

    CheckBox chkPolicy;

    /**
     * Stays false while the preview shows the default or server-loaded image, so only a photo the
     * user picked is ever posted.
     */
    boolean photoChanged = false;

    private void getUserInfo(){
        // The loading indicator is closed by Lib.hideLoading in httpHandler, on success or on
        // failure while the fragment is still added.
        Lib.showLoading(getActivity(), "" , false);

        // Sent with no parameters; its reply is handled by the editinfo branch of httpHandler.
        new JsonHttp(getActivity(), getString(R.string.url_member_editinfo), "UTF-8", httpHandler).get();
    }

    /**
     * Stops at the first failed check with a toast. The order is: name, then in register mode both
     * passwords and the terms box, then password match, then email. Only when all pass does it
     * show loading and post.
     */
    private void save(){
        if(txtName.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity() ,getString(R.string.input_username), Toast.LENGTH_SHORT).show();
            return;
        }

        // Password presence and terms agreement are required only for a new account; an update may
        // leave both password fields blank.
        if(!User.isLogin(getActivity())) {
            if(txtPW.getText().toString().trim().equals("")){
                Toast.makeText(getActivity() ,getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
                return;
            }
            if(txtPW2.getText().toString().trim().equals("")){
                Toast.makeText(getActivity() ,getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();
                return;
            }
            if(!chkPolicy.isChecked()) {
                Toast.makeText(getActivity() ,getString(R.string.msg_agree_terms), Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // Compares trimmed text. For example, "abc" and "abc " match, "abc" and "" do not, and two
        // blanks match, which lets an update keep the old password.
        if(!txtPW2.getText().toString().trim().equals(txtPW.getText().toString().trim())){
            Toast.makeText(getActivity() ,getString(R.string.input_signin_pw_notmatch), Toast.LENGTH_SHORT).show();
        }
        else if(txtEmail.getText().toString().trim().equals("") || txtEmail.getText().toString().trim().toLowerCase(Locale.getDefault()).equals("null")) {
            Toast.makeText(getActivity() ,getString(R.string.input_email), Toast.LENGTH_SHORT).show();
        }
        else{


            // Reached only after every check passes, so a rejected form never leaves the loading
            // indicator open.
            Lib.showLoading(getActivity(), "" , false);

            //it's a new register.
            if(!User.isLogin(getActivity())){
                // A new account is always sent with type "E" and an empty Facebook id, plus the
                // trimmed name, email, password and status.
                String url = getString(R.string.url_register);
                JsonHttp http = new JsonHttp(getActivity(), url, "UTF-8", httpHandler)
                        .addParam("mem_name", txtName.getText().toString().trim())
                        .addParam("mem_email", txtEmail.getText().toString().trim())
                        .addParam("mem_pwd", txtPW.getText().toString().trim())
                        .addParam("mem_status", txtStatus.getText().toString().trim())
                        .addParam("mem_type", "E")
                        .addParam("mem_facebook_id", "");

                // Casting to BitmapDrawable relies on the preview having been set through
                // setImageBitmap by the photo selector, which photoChanged guarantees.
                if(photoChanged
                        && picView.getDrawable() != null
                        ){

                    http.addParam("file", ((BitmapDrawable)picView.getDrawable()).getBitmap());
                }

                http.post();

            }
            //it's an update of the logged-in member.
            else{
                // The update sends name, email and status every time; photo and password are added
                // only when provided.
                String url = getString(R.string.url_member_update);

                JsonHttp http = new JsonHttp(getActivity(), url, "UTF-8", httpHandler)
                        .addParam("mem_name", txtName.getText().toString().trim())
                        .addParam("mem_email", txtEmail.getText().toString().trim())
                        .addParam("mem_status", txtStatus.getText().toString().trim());



                if(photoChanged
                        && picView.getDrawable() != null
                        ){

                    http.addParam("file", ((BitmapDrawable)picView.getDrawable()).getBitmap());
                }


                // With txtPW blank, for example "" and "", no mem_pwd is sent at all, rather than
                // an empty password.
                if(!txtPW.getText().toString().trim().equals("")){
                    http.addParam("mem_pwd", txtPW.getText().toString().trim());
                }

                http.post();

            }
        }
    }

    //http response called
    JsonHttpHandler httpHandler = new JsonHttpHandler(){

        // One handler serves the register, editinfo and update requests, choosing the branch by
        // the "result" code compared with integer resources. A result matching none of them only
        // hides the loading indicator.
        @Override
        public void onSuccess(JSONObject root) {
            // The response can arrive after the dialog is gone; without this check getActivity and
            // getResources would have no host to use.
            if(!isAdded()) {
                return;
            }
            Lib.hideLoading();

            try {
                int result = root.getInt("result");
                // Registration succeeded: the profile returned by the server is stored locally
                // before the login state is set.
                if(result == getResources().getInteger(R.integer.result_code_register_ok)){
                    String mem_photo = root.getString("mem_photo");
                    String mem_name = root.getString("mem_name");
                    String regdate = root.getString("regdate");

                    User.setPhoto(getActivity(), mem_photo);
                    User.setUserName(getActivity(), mem_name);
                    User.setRegdate(getActivity(), regdate);

                    //set agreement for location track.
                    Settings.setLocationSetting(getActivity(), ((CheckBox)(getView().findViewById(R.id.chkLocationAgree))).isChecked());
                    // setLogin stores the id with type "E", starts the Background service and
                    // opens MainActivity. The device ID is then cleared, and the activity hosting
                    // this dialog is finished after the dialog is dismissed.
                    User.setLogin(getActivity(), root.getLong("mem_idx"), "E");
                    User.setDeviceID(getActivity(), "");

                    dismiss();

                    getActivity().finish();
                }else if(result == getResources().getInteger(R.integer.result_code_register_email_dbl)){
                    Toast.makeText(getActivity(), getString(R.string.msg_fail_email_exist), Toast.LENGTH_SHORT).show();
                }else if(result == getResources().getInteger(R.integer.result_code_member_editinfo_ok)){
                    JSONObject data = root.getJSONObject("data");

                    String mem_photo = data.getString("mem_photo");
                    String mem_name = data.getString("mem_name");
                    String mem_email=data.getString("mem_email");
                    String mem_status=data.getString("mem_status");


                    txtEmail.setText(mem_email);
                    txtName.setText(mem_name);
                    txtStatus.setText(mem_status);

                    ImageLoader.load(getActivity(), mem_photo, R.drawable.ic_default_user_square, picView);
                }else if(result == getResources().getInteger(R.integer.result_code_member_update_ok)){
                    JSONObject data = root.getJSONObject("data");
                    String mem_photo = data.getString("mem_photo");
                    String mem_name = data.getString("mem_name");

                    // An empty mem_photo leaves the stored photo as it was, so an update without a
                    // new image keeps the old one.
                    if(!mem_photo.equals("")) {
                        User.setPhoto(getActivity(), mem_photo);
                    }
                    User.setUserName(getActivity(), mem_name);

                    Lib.sendBroadCast(getActivity(), "com.nortaria.android.member.updated");

                    dismiss();
                }

            } catch (JSONException e) {
                // A malformed response is only logged; loading is already hidden and the dialog
                // stays open.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String response) {
            // Network failure keeps the dialog open with its input intact so the user can retry.
            if(isAdded()) {
                Lib.hideLoading();
                Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        }

    };
}
