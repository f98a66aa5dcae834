/*
 * A dialog that works in two modes, picked by User.isLogin(): signing up a new email account, or
 * editing the signed-in member's profile. onViewCreated binds the form and hides the signup-only
 * controls in edit mode. In edit mode it also calls getUserInfo, whose listener fills the fields
 * from the server. The register button runs save(), which checks the input and then posts either a
 * registration or an update request, each with its own listener that hides the loading indicator
 * save() showed. The photoChanged flag, set by the photo selector, decides whether the picture is
 * uploaded.
 */
package com.nortaria.android.fragment.signin;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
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
import com.nortaria.android.activity.SplashActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.UserEditInfoResponse;
import com.nortaria.android.models.response.UserSignInResponse;
import com.nortaria.android.models.response.UserUpdateResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.Locale;

public class DialogRegister extends DialogFragment {
	
	private ImageView picView;
	private EditText txtStatus;
	private EditText txtName;
	private EditText txtEmail;
	private TextView txtPolicyAgree;
	private EditText txtPW;
	private EditText txtPW2;
	
	private CheckBox chkPolicy;
	
	/**
	 * Set only when the photo selector returns a bitmap. The server photo loaded in edit mode
	 * leaves it false, so save() uploads a picture only after the user picks a new one.
	 */
	private boolean photoChanged = false;

	/**
	 * Puts no arguments in a bundle; the mode is decided later from login state, not from
	 * arguments.
	 */
	public static DialogRegister newInstance(){
		DialogRegister f = new DialogRegister();
        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		// setStyle has to run here, before onCreateDialog builds the dialog, for the no-title
		// style and theme to apply.
		setStyle(STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_member_register, container, false);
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
		
		//회원가입시에만 필요한 항목 
		if(User.isLogin()){
			btnRegister.setText(R.string.button_update);
			view.findViewById(R.id.viewGroupAgree).setVisibility(View.GONE);
			view.findViewById(R.id.btnFacebookLogin).setVisibility(View.GONE);
			btnSignout.setVisibility(View.VISIBLE);
			view.findViewById(R.id.line2).setVisibility(View.GONE);
			txtPolicyAgree.setVisibility(View.GONE);
			if(User.getAccountType().equals("F")){
				txtPW.setVisibility(View.GONE);
				txtPW2.setVisibility(View.GONE);
			}else{
				txtPW.setHint(R.string.hint_signin_new_pw);
			}
		}else{
			// Only in signup mode does the policy text get LinkMovementMethod, so links in it
			// respond to taps.
			txtPolicyAgree.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		
		picView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The chosen bitmap replaces the preview and sets photoChanged. save() later reads
				// it back from picView's drawable rather than keeping its own copy.
				DialogPhotoSelector.newInstance(1024, 1024, 1, 1, new DialogPhotoSelector.PhotoSelectorListener() {
					@Override
					public void onSelected(Bitmap bitmap) {
						photoChanged = true;
						picView.setImageBitmap(bitmap);						
					}
				}).show(getActivity().getSupportFragmentManager(), "photoselector");
			}
		});
		
		 btnRegister.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View arg0) {
	                CommonUtils.setLogEvent(getActivity(), "login", "register>direct register", null);
	                save();
	            }
	        });
       
        Button btnFacebook = (Button) view.findViewById(R.id.btnFacebookLogin);
 
        btnFacebook.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	//Agree terms.
            	if(!chkPolicy.isChecked()){
            		Toast.makeText(getActivity(), getString(R.string.msg_agree_terms), Toast.LENGTH_SHORT).show();
            	}else{
                    CommonUtils.setLogEvent(getActivity(), "login", "facebook>login", null);
                	SettingController.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
                	
                    DialogFacebookLogin f = DialogFacebookLogin.newInstance();
                    f.show(getActivity().getSupportFragmentManager(), "facebook_connect");
                    dismiss();
            	}

            }
        });

        
        btnSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Logs out and closes at once; nothing in the form is saved.
            	User.logout(getActivity());
                dismiss();
            }
        });        
        
        
        // Runs after every field is bound, because its listener writes into txtEmail, txtName,
        // txtStatus and picView.
        if(User.isLogin()){
        	getUserInfo();
        }
	}    

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final Dialog dialog =  super.onCreateDialog(savedInstanceState);
	    // A touch outside cancels the dialog. The soft keyboard starts hidden, and the window
	    // resizes when the keyboard appears.
	    dialog.setCanceledOnTouchOutside(true);	    
	    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
	    dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);        

	    return dialog;
	}
	
	
	
	private void getUserInfo(){
		// The loading indicator lives in the child fragment manager, and the
		// mHttpHandlerForGetInfo listener hides it there.
		CommonUtils.showLoading(getChildFragmentManager(), "", false);
		HttpRequest<UserEditInfoResponse> r = new HttpRequest<UserEditInfoResponse>(getActivity(), 
						R.string.url_member_editinfo, UserEditInfoResponse.class, mHttpHandlerForGetInfo);
		r.get();
	}	
	

	/**
	 * The onFailed path acts only while the dialog is added and visible. dismissAllowingStateLoss
	 * avoids the exception dismiss() throws if the callback arrives after the activity saved its
	 * state.
	 */
	HttpRequest.RequestListener<UserEditInfoResponse> mHttpHandlerForGetInfo = new HttpRequest.RequestListener<UserEditInfoResponse>() {

		@Override
		public void onFailed() {
			if (isAdded() && isVisible()) {
				CommonUtils.hideLoading(getChildFragmentManager());
				Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT)
						.show();
				dismissAllowingStateLoss();
			}
		}

		@Override
		public void onSuccess(UserEditInfoResponse response) {
			if (isAdded()) {
				CommonUtils.hideLoading(getChildFragmentManager());
				// On the ok code the fields and photo are filled; the photo load falls back to the
				// default user image. Any other code shows the network error and closes the
				// dialog.
				if(response.getResult() == getResources().getInteger(R.integer.result_code_member_editinfo_ok)){
					txtEmail.setText(response.getPayload().getEmail());
					txtName.setText(response.getPayload().getName());
					txtStatus.setText(response.getPayload().getStatus());
					ImageLoadController.load(getActivity(), response.getPayload().getPhoto(), R.drawable.ic_default_user_square, picView);
				}else {
					if (isAdded() && isVisible()) {
						CommonUtils.hideLoading(getChildFragmentManager());
						Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT)
								.show();
						dismiss();
					}
				}
			}
		}
	};
	
	/**
	 * Checks run in this order: name; then, in signup only, both passwords and the terms box; then
	 * the password match; then email presence and format. The first failure shows a toast and
	 * returns before any loading indicator appears.
	 */
	private void save(){
		if (txtName.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), getString(R.string.input_username),
					Toast.LENGTH_SHORT).show();
			return;
		}	

		if (!User.isLogin()) {
			if (txtPW.getText().toString().trim().equals("")) {
				Toast.makeText(getActivity(), getString(R.string.input_signin_pw),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (txtPW2.getText().toString().trim().equals("")) {
				Toast.makeText(getActivity(), getString(R.string.input_signin_pw),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (!chkPolicy.isChecked()) {
				Toast.makeText(getActivity(), getString(R.string.msg_agree_terms),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// This match check runs in both modes. Example: in edit mode with both password fields
		// empty, "" equals "", so the check passes and the update is sent without mem_pwd.
		if (!txtPW2.getText().toString().trim()
				.equals(txtPW.getText().toString().trim())) {
			Toast.makeText(getActivity(), getString(R.string.input_signin_pw_notmatch),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (txtEmail.getText().toString().trim().equals("")
				|| txtEmail.getText().toString().trim().toLowerCase(Locale.getDefault()).equals("null")) {
			Toast.makeText(getActivity(), getString(R.string.input_email), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!CommonUtils.isValidEmail(txtEmail.getText().toString())) {
			Toast.makeText(getActivity(), getString(R.string.input_valid_email),
					Toast.LENGTH_SHORT).show();
			return;
		}

		HttpRequest<UserSignInResponse> http;
		HttpRequest<UserUpdateResponse> http2;
		String url;

		// Shown only once validation passes; the response listeners hide it.
		CommonUtils.showLoading(getChildFragmentManager(), "", false);
		
		if (!User.isLogin()) {
			url = getString(R.string.url_register);

			// Registration always posts account type "E" with an empty Facebook id.
			http = new HttpRequest<UserSignInResponse>(url,
					UserSignInResponse.class, mHttpHandlerForRegister)
					.addParam("mem_name", txtName.getText().toString().trim())
					.addParam("mem_email", txtEmail.getText().toString().trim())
					.addParam("mem_pwd", txtPW.getText().toString().trim())
					.addParam("mem_status", txtStatus.getText().toString().trim())
					.addParam("mem_type", "E")
					.addParam("mem_facebook_id", "");

			// setImageBitmap gives picView a BitmapDrawable, which this cast relies on;
			// photoChanged keeps the server-loaded image from being cast and sent.
			if(photoChanged && picView.getDrawable() != null){
				http.attachImage("file", ((BitmapDrawable)picView.getDrawable()).getBitmap(), true);
			}
			
			http.post(true);
		} else {
			url = getString(R.string.url_member_update);

			http2 = new HttpRequest<UserUpdateResponse>(url,
					UserUpdateResponse.class, mHttpHandlerForUpdate)
					.addParam("mem_name", txtName.getText().toString().trim())
					.addParam("mem_email", txtEmail.getText().toString().trim())
					.addParam("mem_status", txtStatus.getText().toString().trim());

			if(photoChanged && picView.getDrawable() != null){
				http2.attachImage("file", ((BitmapDrawable)picView.getDrawable()).getBitmap(), true);
			}

			// A blank password field sends no mem_pwd parameter at all.
			if(!txtPW.getText().toString().trim().equals("")){
				http2.addParam("mem_pwd", txtPW.getText().toString().trim());
			}
			
			http2.post(true);
		}
	}	
	
	/**
	 * On the ok code it updates the cached photo only when the response has a non-empty one,
	 * always updates the name, broadcasts the change and closes. The duplicate-email code shows a
	 * toast and keeps the dialog open. Other codes only hide the loading indicator.
	 */
	HttpRequest.RequestListener<UserUpdateResponse> mHttpHandlerForUpdate = new HttpRequest.RequestListener<UserUpdateResponse>() {

		@Override
		public void onSuccess(UserUpdateResponse response) {
			if (isAdded()) {				
				CommonUtils.hideLoading(getChildFragmentManager());
				if (response.getResult() == getResources().getInteger(
						R.integer.result_code_member_update_ok)) {

					if(!TextUtils.isEmpty(response.getPayload().getPhoto())){
						User.setPhoto(response.getPayload().getPhoto());
					}
					
					User.setUserName(response.getPayload().getName());
					
					BroadcastController.sendUserInfoUpdated();
					dismiss();

				} else if (response.getResult() == getResources().getInteger(
						R.integer.result_code_register_email_dbl)) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_fail_email_exist),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		@Override
		public void onFailed() {
			if (isAdded() && isVisible()) {
				CommonUtils.hideLoading(getChildFragmentManager());
				Toast.makeText(getActivity(),
						getString(R.string.msg_network_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	

	/**
	 * Loading is hidden whenever the dialog is added, but the result is handled only while it is
	 * visible.
	 */
	HttpRequest.RequestListener<UserSignInResponse> mHttpHandlerForRegister = new HttpRequest.RequestListener<UserSignInResponse>() {

		@Override
		public void onSuccess(UserSignInResponse response) {
			if (isAdded()) {
				CommonUtils.hideLoading(getChildFragmentManager());
				if (isVisible()) {
					if (response.getResult() == getResources().getInteger(
							R.integer.result_code_register_ok)) {

						// Stores the profile and reads the location checkbox through getView()
						// before dismiss() runs. Email notifications are turned on only when
						// emailSubscribe equals "Y". Login is then recorded as type "E", and the
						// device ID is cleared.
						User.setPhoto(response.getPhoto());
						User.setUserName(response.getName());
						
						SettingController.setLocationSetting(getActivity(), 
								((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
						
						SettingController.setNotificationEmailSetting(
								getActivity(), response.getEmailSubscribe().equals("Y"));
						
						User.setLogin(response.getMemIdx(), "E");
						User.setDeviceID("");
						
						dismiss();
						
						// When the host is SplashActivity, signup leads straight to the home
						// screen and the splash activity is finished.
						if(getActivity() instanceof SplashActivity){
							NaviUtils.showHome(getContext(), NaviUtils.HomeInitMode.DEFAULT);
							getActivity().finish();
						}
						
					} else if (response.getResult() == getResources()
							.getInteger(R.integer.result_code_register_email_dbl)) {
						Toast.makeText(getActivity(),
								getString(R.string.msg_fail_email_exist),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}

		// A failure only shows a toast; the dialog stays open with its input, so the user can
		// press register again.
		@Override
		public void onFailed() {
			if (isAdded() && isVisible()) {
				CommonUtils.hideLoading(getChildFragmentManager());
				Toast.makeText(getActivity(),
						getString(R.string.msg_network_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};	
	
}
