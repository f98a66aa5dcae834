/*
 * Sign-in dialog offering email login, Facebook connect and a switch to registration. login checks
 * both fields, hides the keyboard, shows a loading indicator and posts the credentials to the
 * sign-in URL; its handler stores the member data through User and finishes the hosting activity.
 * Both login paths save the location-agreement checkbox into Settings first. The Facebook button
 * opens DialogFacebookConnect on top of this dialog, and the register button dismisses this dialog
 * before showing DialogRegister.
 */
package com.nortaria.android.member;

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
import com.nortaria.android.common.Lib;
import com.nortaria.android.common.Settings;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin extends DialogFragment{		
    public static DialogLogin newInstance() {
    	DialogLogin f = new DialogLogin();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; the back key cancels, but onCreateDialog turns
        // off cancel on outside touch.
        setRetainInstance(true);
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
        
        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		login();
        	}
        });
        
        Button btnFacebook = (Button) view.findViewById(R.id.btnFacebookLogin);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		facebookConnect();
        	}
        });
        
        Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Dismissed before DialogRegister is shown, so only the registration dialog
        		// remains.
        		dismiss();
        		
        		DialogRegister d = DialogRegister.newInstance();
                d.show(getActivity().getSupportFragmentManager(), "register");
        	}
        });
        
        // Records a page view under this path each time the view is created.
        Lib.setLogPageView(getActivity(), "/splash/login");
    }
    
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
    	
    	// Both values are trimmed, so whitespace-only input counts as empty; email is checked
    	// first, so with both blank only the email field gets focus and a toast.
    	String email = txtEmail.getText().toString().trim();
    	String upw = txtPw.getText().toString().trim();
    	
    	if(email.equals("")) {
    		txtEmail.requestFocus();
    		Toast.makeText(getActivity(), getString(R.string.input_email), Toast.LENGTH_SHORT).show();			
		} else if(upw.equals("")) {
			txtPw.requestFocus();
			Toast.makeText(getActivity(), getString(R.string.input_signin_pw), Toast.LENGTH_SHORT).show();	
		} else {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtPw.getWindowToken(), 0);
			
			Lib.showLoading(getActivity(), getString(R.string.msg_sigining_in), false);
			
			String url = getString(R.string.url_signin);
			JsonHttp req = new JsonHttp(getActivity(), url, "utf-8", new JsonHttpHandler() {
				@Override
				public void onSuccess(JSONObject root) {
					try {
						int result = root.getInt("result");
						// 100 stores the member data and finishes the activity, 101 shows the
						// sign-in failure toast, and any other value shows nothing and only hides
						// the loading indicator.
						if(result == 100) {
							dismiss();
							
							long mem_idx = root.getLong("mem_idx");
							String mem_photo = root.getString("mem_photo");
							String mem_name = root.getString("mem_name");
							long device_idx = root.getLong("device_idx");
							String regdate = root.getString("regdate");
							
							// The checkbox is read here, after dismiss has already been called.
							Settings.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
							
							User.setLogin(getActivity(), mem_idx, "E");
							User.setPhoto(getActivity(), mem_photo);
							User.setUserName(getActivity(), mem_name);
							User.setRegdate(getActivity(), regdate);
							
							// no registered device yet
							if(device_idx < 0) {
								// A non-negative device_idx leaves the stored device ID unchanged.
								User.setDeviceID(getActivity(), "");
							}
							
							getActivity().finish();
						} else if(result == 101) {
							Toast.makeText(getActivity(), getString(R.string.msg_fail_signin), Toast.LENGTH_SHORT).show();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Runs after every success path, including JSON errors, so the loading
					// indicator never stays up once a response arrives.
					Lib.hideLoading();
				}
				
				@Override
				public void onFailure(String response) {
					Lib.hideLoading();
					Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
				}
			});
			
			// Sends type "E" with the trimmed email as id and the trimmed password.
			req.addParam("type", "E").addParam("id", email).addParam("password", upw).post();
		}
    }
    
    private void facebookConnect() {
    	// Saved before handing over, because the Facebook path finishes the activity from
    	// DialogFacebookConnect and never comes back here; this dialog stays open underneath.
    	Settings.setLocationSetting(getActivity(), ((CheckBox) getView().findViewById(R.id.chkLocationAgree)).isChecked());
    	
		DialogFacebookConnect f = DialogFacebookConnect.newInstance();
        f.show(getActivity().getSupportFragmentManager(), "facebook_connect");
    }
}
