/*
 * Shows a non-cancellable loading dialog that signs the user up through Facebook and registers
 * them with the app's server. Once its view exists it opens or reuses the active Facebook session
 * with read permissions, fetches the profile with a Graph /me request, saves a non-silhouette
 * profile picture from Picasso as a JPEG in the cache directory, and posts the profile and photo
 * to the register URL. A success result logs the user in through User and finishes the hosting
 * activity; other outcomes show a network error toast or just dismiss. getUserData fills the
 * profile fields that upload later reads.
 */
package com.nortaria.android.fragment;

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
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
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
    Facebook facebook;
    /**
     * Bound to the looper of the thread that constructs the fragment; register posts through it so
     * the Picasso load starts on that thread.
     */
    final Handler mHandler = new Handler();
    boolean isDestroyed = false;
    /**
     * Fixed name, so each run overwrites the same cache file and onDetach can find it to delete.
     */
    private static final String TEMP_PIC_NAME = "shary_facebook.jpg";
    private String facebook_id;
    private String pic_url;
    /**
     * Both must be granted; the session callback dismisses the dialog when any is missing.
     */
    private List<String> permissions = Arrays.asList("user_about_me", "email");
    private String name;
    private String about_me;
    private String email;
    private Uri photoFile = null;
    /**
     * Set once, so a view recreated on the retained instance does not start a second login.
     */
    private boolean connectStarted = false;
    /**
     * Held in a field so it stays strongly referenced during the load, since Picasso keeps only a
     * weak reference to targets.
     */
    Target imageDownloadTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // save image
            File photo = new File(CommonUtils.getCacheDir(), TEMP_PIC_NAME);

            try {
                FileOutputStream fos = new FileOutputStream(photo);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // JPEG at quality 80, written through a buffer that flush and close push out to
                // the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                Log.e("TAG", "Error saving image file: " + e.getMessage());
            } catch (IOException e) {
                Log.e("TAG", "Error saving image file: " + e.getMessage());
            }

            photoFile = Uri.fromFile(photo);

            // http post
            upload();
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // A failed download stops the flow here with a toast instead of registering without a
            // photo.
            photoFile = null;
            Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            dismiss();
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    public static DialogFacebookConnect newInstance() {
        DialogFacebookConnect f = new DialogFacebookConnect();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the profile fields, the pending session flow and
        // connectStarted across configuration changes; disabling cancel stops the user from
        // leaving midway.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_loading, container, false);
        ((TextView) root.findViewById(R.id.txtLoadingMessage)).setText(R.string.msg_connecting_facebook);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!connectStarted) {
            connectStarted = true;
            connect();
        }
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

    @Override
    public void onAttach(Activity activity) {
        isDestroyed = false;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        isDestroyed = true;

        // clear temporary photo
        File file = new File(CommonUtils.getCacheDir(), TEMP_PIC_NAME);
        // The cached photo is deleted whenever the fragment detaches, whether or not registration
        // finished.
        if (file.exists()) {
            file.delete();
        }

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login activity's result to the Facebook session, which is how the openForRead
        // callback learns the outcome.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    public void connect() {
        Session session = Session.getActiveSession();
        // A missing or closed session is replaced by a new one registered as the active session.
        if (session == null || session.isClosed()) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
        }

        if (!session.isOpened()) {
            // Using this fragment as the OpenRequest source routes the login result back through
            // this fragment's onActivityResult.
            session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(permissions)
                    .setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            // States that are neither closed nor opened, such as opening, are
                            // ignored; the callback fires again on the next state change.
                            if (session.isClosed()) {
                                dismiss();
                            } else if (session.isOpened()) {
                                if (session.getPermissions().containsAll(permissions)) {
                                    getUserData();
                                } else {
                                    dismiss();
                                }
                            }
                        }
                    }));
        } else {
            // An already open session skips login, and its permissions are not rechecked.
            getUserData();
        }
    }

    private void getUserData() {
        Bundle params = new Bundle();
        // Requests a 1024 by 1024 picture with the profile fields; only id, name, email, bio and
        // picture are read below.
        params.putString("fields", "picture.height(1024).width(1024),bio,birthday,gender,name,email");

        new Request(Session.getActiveSession(), "/me", params, HttpMethod.GET,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        GraphObject object = response.getGraphObject();
                        if (object != null) {
                            // id and name are read without null checks, while email and bio fall
                            // back to empty strings.
                            facebook_id = object.getProperty("id").toString();
                            name = object.getProperty("name").toString();

                            if (object.getProperty("email") != null) {
                                email = object.getProperty("email").toString();
                            } else {
                                email = "";
                            }
                            if (object.getProperty("bio") != null) {
                                about_me = object.getProperty("bio").toString();
                            } else {
                                about_me = "";
                            }

                            try {
                                JSONObject picObject = object.getInnerJSONObject().getJSONObject("picture").getJSONObject("data");
                                // A silhouette is Facebook's default image, so it is not
                                // downloaded and pic_url is left empty.
                                if (!picObject.getBoolean("is_silhouette")) {
                                    pic_url = picObject.getString("url");
                                    // clear temporary file
                                    File file = new File(CommonUtils.getCacheDir(), TEMP_PIC_NAME);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } else {
                                    pic_url = "";
                                }

                                // Runs on the Graph callback; register hands the next step over to
                                // mHandler.
                                register();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismiss();
                            }
                        } else {
                            dismiss();
                        }
                    }
                }).executeAsync();
    }

    private void register() {
        mHandler.post(new Runnable() {
            public void run() {
                // An empty pic_url means no photo, so upload runs at once with photoFile still
                // null; otherwise upload waits for imageDownloadTarget.
                if (!pic_url.equals("")) {
                    Picasso.with(getActivity()).load(pic_url).into(imageDownloadTarget);
                } else {
                    upload();
                }
            }
        });
    }

    private void upload() {
        LogUtils.log("facebook>upload");

        // Requires the fragment to be attached, because getString reads the host's resources.
        String url = getString(R.string.url_register);
        // Sends an empty password, the Facebook bio as mem_status and photoFile, which is null
        // when there is no picture.
        new JsonHttp(getActivity(), url, "utf-8", new JsonHttpHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                try {
                    int result = res.getInt("result");
                    // 105 is the success code; any other result is shown as a network error.
                    if (result == 105) {
                        // save user idx
                        Long mem_idx = res.getLong("mem_idx");
                        String mem_photo = res.getString("mem_photo");
                        String mem_name = res.getString("mem_name");
                        String regdate = res.getString("regdate");
                        String emailSubscribe = res.getString("emailsubscribe");

                        // F marks a Facebook member, matching the mem_type sent with the request;
                        // the device id is reset to empty.
                        User.setLogin(mem_idx, "F");
                        User.setPhoto(mem_photo);
                        User.setUserName(mem_name);
                        User.setDeviceID("");
                        User.setRegdate(regdate);

                        // Only Y turns the email notification setting on.
                        SettingController.setNotificationEmailSetting(getActivity(), emailSubscribe.equals("Y"));

                        dismiss();
                        // Closes the hosting activity after a successful registration.
                        getActivity().finish();
                    } else {
                        // error response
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
                // network error
                Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        })
                .addParam("mem_name", name)
                .addParam("mem_email", email)
                .addParam("mem_pwd", "")
                .addParam("mem_status", about_me)
                .addParam("mem_type", "F")
                .addParam("mem_facebook_id", facebook_id)
                .addParam("file", photoFile)
                .post();
    }
}
