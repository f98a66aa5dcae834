/*
 * Signs the user in with Facebook behind a non-cancelable loading dialog, then registers them as a
 * member. Once the view exists, connect opens or reuses the active Session with the required
 * permissions. getUserData then reads the /me profile into the instance fields, and register
 * downloads the profile picture with Picasso when there is one. upload finally posts every field
 * and the cached picture to the registration URL. Each asynchronous step starts the next from its
 * callback, and every failure branch ends in dismiss.
 */
package com.nortaria.android.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;
import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogFacebookConnect extends DialogFragment {
	/**
	 * Handler bound to the thread that creates the fragment; register posts through it, so the
	 * Picasso load starts on that thread instead of inside the Request callback.
	 */
	final Handler mHandler = new Handler();
	Facebook facebook;
	/**
	 * False after onAttach and true after onDetach.
	 */
	boolean isDestroyed = false;
	
	/**
	 * Requested when the session opens; the status callback goes on only when the granted set
	 * contains every entry, so adding one here sends users who decline it to the dismiss branch.
	 */
	private List<String> permissions = Arrays.asList("user_about_me", "email");
	// cached copy of the profile picture that is uploaded on registration
	private static final String TEMP_PIC_NAME = "shary_facebook.jpg";
	
	/**
	 * Filled by getUserData and read by upload; email and about_me become "" when absent, and
	 * pic_url becomes "" for a silhouette picture, which tells register to skip the download.
	 */
	private String facebook_id, name, email, pic_url, about_me;
	/**
	 * Stays null unless onBitmapLoaded runs, so an upload without a picture sends a null file
	 * parameter.
	 */
	private Uri photoFile = null;
	/**
	 * Keeps connect from running twice: setRetainInstance(true) keeps this instance and flag
	 * across rotation, while onViewCreated runs again for the new view.
	 */
	private boolean connectStarted = false;
	
    public static DialogFacebookConnect newInstance() {
    	DialogFacebookConnect f = new DialogFacebookConnect();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the pending session and request callbacks tied to the same
        // fragment across configuration changes; cancelling is disabled because nothing here
        // aborts those requests.
        setRetainInstance(true);
        setCancelable(false);
        
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loading, container, false);

        TextView t = (TextView) v.findViewById(R.id.txtLoadingMessage);		
		t.setText(R.string.msg_connecting_facebook);
		
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (!connectStarted) {
            connectStarted = true;
            connect();
        }
    }
    
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        
        return dialog;
    }
    
    @Override
    public void onAttach(Activity activity) {
        isDestroyed = false;
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
    	isDestroyed = true;
    	// Deletes the cached picture on every detach, whether or not the upload completed.
    	File f = new File(Lib.getCacheDir(), TEMP_PIC_NAME);
    	if(f.exists()) f.delete();
    	
        super.onDetach();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Session.OpenRequest(this) launches the login activity from this fragment, so its result
    	// must be forwarded here or the status callback never fires; connect has already set an
    	// active session.
    	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
    
    public void connect() {
    	// A missing or closed session is replaced with a new active one; an already opened session
    	// skips the permission check and goes straight to getUserData.
    	Session session = Session.getActiveSession();
    	if(session == null || session.isClosed()) {
    		session = new Session(getActivity());
    		Session.setActiveSession(session);
    	}
    	
    	if(!session.isOpened()) {
    		session.openForRead(new Session.OpenRequest(this)
    				.setPermissions(permissions)
    				.setCallback(new Session.StatusCallback() {
	            @Override
	            public void call(Session session, SessionState state, Exception exception) {
	            	// The callback can fire for several state changes; intermediate states such as
	            	// opening do nothing, and only closed or opened states act.
	            	if(session.isClosed()) {
	            		dismiss();	
	            	} else if(session.isOpened()) {
		                if (session.getPermissions().containsAll(permissions)) {
		                	getUserData();
		                } else {
		                	dismiss();
		                }            		
	            	}
	            }
	        }));	        
        } else {
        	getUserData();
        }
    }
    
	private void getUserData() {
		Bundle params = new Bundle();
		// Asks for a 1024×1024 picture along with the profile fields; birthday and gender are
		// requested but not read below.
		params.putString("fields","picture.height(1024).width(1024),bio,birthday,gender,name,email");
		
		Request request = new Request(Session.getActiveSession(), "/me", params, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject o = response.getGraphObject();
				if(o != null) {
					facebook_id = o.getProperty("id").toString();
					name = o.getProperty("name").toString();
					
					if(o.getProperty("email") != null) 
						email = o.getProperty("email").toString();	
					else 
						email = "";
						
					
					if(o.getProperty("bio") != null) 
						about_me = o.getProperty("bio").toString();	
					else 
						about_me = "";
					
					try {
						// Reads picture.data from the raw JSON; if that key is missing, a
						// JSONException dismisses the dialog without registering.
						JSONObject p = o.getInnerJSONObject().getJSONObject("picture").getJSONObject("data");
						
						if(!p.getBoolean("is_silhouette")) {
							pic_url = p.getString("url");

			    	    	// Removes any older cached file before the download writes to the same
			    	    	// name.
			    	    	File f = new File(Lib.getCacheDir(), TEMP_PIC_NAME);
			    	    	if(f.exists()) f.delete();										
						} else {
							pic_url = "";
						}
						
						register();
					} catch (JSONException e) {
						e.printStackTrace();
						dismiss();
					}
				} else {
					dismiss();	
				}
			}
		});
		request.executeAsync();
	}
    
    private void register() {
    	mHandler.post(new Runnable() {
            public void run() {
            	// A non-empty pic_url goes through Picasso to imageDownloadTarget, whose
            	// onBitmapLoaded calls upload; an empty one uploads at once with photoFile still
            	// null.
            	if(!pic_url.equals("")) {
					Picasso.with(getActivity())
						.load(pic_url)
						.into(imageDownloadTarget);    	
            	} else {
            		upload();
            	}
            }
        });
    }
    
	private void upload() {
		Lib.log("facebook>upload");
		
		String url = getString(R.string.url_register);
		JsonHttp req = new JsonHttp(getActivity(), url, "utf-8", new JsonHttpHandler() {
			@Override
			public void onSuccess(JSONObject root) {
				try {
					// Only result 105 counts as success: it stores the returned member data with
					// login type "F" and an empty device ID, then closes both the dialog and the
					// hosting activity.
					if(root.getInt("result") == 105) {
						Long mem_idx = root.getLong("mem_idx");
						String mem_photo = root.getString("mem_photo");
						String mem_name = root.getString("mem_name");
						String regdate = root.getString("regdate");
						
						User.setLogin(getActivity(), mem_idx, "F");
						User.setPhoto(getActivity(), mem_photo);
						User.setUserName(getActivity(), mem_name);
						User.setDeviceID(getActivity(), "");
						User.setRegdate(getActivity(), regdate);
						
						dismiss();
						getActivity().finish();
					} else {
						Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
						dismiss();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
					dismiss();	
				}
			}
			
			@Override
			public void onFailure(String response) {
				Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
				dismiss();
				
			}
		});
		
		// Registers with an empty password and mem_type "F"; the file parameter carries photoFile.
		req.addParam("mem_name", name)
			.addParam("mem_email", email)
			.addParam("mem_pwd", "")
			.addParam("mem_status", about_me)
			.addParam("mem_type", "F")
			.addParam("mem_facebook_id", facebook_id)
			.addParam("file", photoFile)
			.post();
	}
	
	/**
	 * Held in a field so the target stays referenced for the whole Picasso load.
	 */
	Target imageDownloadTarget = new Target() {
	    @Override
	    public void onPrepareLoad(Drawable placeHolderDrawable) {}
	    
	    @Override
	    public void onBitmapFailed(Drawable errorDrawable) {
	    	photoFile = null;
	    	Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
	    	dismiss();
	    }
	    
	    @Override
	    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	    	File file = new File(Lib.getCacheDir(), TEMP_PIC_NAME);
	        try {
	            FileOutputStream fileOutputStream = new FileOutputStream(file);
	            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
	            // Writes JPEG at quality 80 into the cache file; write errors are only logged, and
	            // the URI is still set and upload still called afterwards.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	            bos.flush();
	            bos.close();
	        } catch (FileNotFoundException e) {
	            Log.e("TAG", "Error saving image file: " + e.getMessage());
	        } catch (IOException e) {
	            Log.e("TAG", "Error saving image file: " + e.getMessage());
	        }
	        photoFile = Uri.fromFile(file);
	        
	        upload();
	    }
	};
}
