/*
 * Drives Facebook login, profile loading, paging through uploaded photos and account registration,
 * all through one shared instance. A screen sets the listeners it needs, passes its
 * CallbackManager to connect, getAlbums or getPhotos so login results reach the registered
 * callbacks, and calls stop when it leaves. Every callback checks its listener for null before
 * calling it. Registration is a chain: getUserInfo caches the profile in mFacebookUserInfo,
 * register downloads the profile picture through Picasso into imageDownloadTarget, that target
 * writes a cache file and calls upload, and upload posts the profile with the file. Listeners, the
 * cached profile and photoFile are shared by every caller of the instance.
 */
package com.nortaria.android.controller.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.facebook.FacebookPhoto;
import com.nortaria.android.models.facebook.FacebookPhotoResponse;
import com.nortaria.android.models.facebook.FacebookUserInfo;
import com.nortaria.android.models.response.UserSignInResponse;
import com.nortaria.android.utils.CommonUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookController {
    /**
     * Fixed name inside the cache directory, so each registration overwrites the previous
     * downloaded picture instead of adding files.
     */
    public static final String TEMP_PIC_NAME = "shary_facebook.jpg";

    private static FacebookController mInstance;
    /**
     * Only the first entry is ever compared against granted permissions, so adding entries here
     * would not change the checks.
     */
    private static final List<String> photoPermissions = Arrays.asList("user_photos");
    private static final List<String> permissions = Arrays.asList("user_about_me", "email");
    /**
     * Graph API field list for the me request: a picture sized 1024 by 1024 plus bio, birthday,
     * gender, name and email, parsed into FacebookUserInfo.
     */
    private static final String mFields = "picture.height(1024).width(1024),bio,birthday,gender,name,email";

    /**
     * Filled only by getUserInfo, and only when a user-info listener was set at completion;
     * register and upload read it, so that load must have succeeded first.
     */
    private FacebookUserInfo mFacebookUserInfo;
    /**
     * Set just before upload runs: the saved cache file when the picture download works, otherwise
     * null so the account is posted without a picture.
     */
    private Uri photoFile = null;
    private Context mApplicationContext;

    private OnFacebookConnectListener mConnectListener;
    private OnUserInfoLoadListener mUserInfoLoadListener;
    private OnRegisterListener mRegisterListener;
    private OnPhotoLoadListener mPhotoLoadListener;

    /**
     * Private so all access goes through getInstance, which passes the application context.
     */
    private FacebookController(Context context){
        mApplicationContext = context;
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; storing the
     * application context keeps the long-lived singleton from holding an Activity.
     */
    public static synchronized FacebookController getInstance(Context context){
        if(mInstance == null){
            mInstance = new FacebookController(context.getApplicationContext());
        }
        return mInstance;
    }


    private boolean isLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    public FacebookController setOnConnectListener(OnFacebookConnectListener listener){
        mConnectListener = listener;
        return this;
    }

    public FacebookController setOnRegisterListener(OnRegisterListener listener){
        mRegisterListener = listener;
        return this;
    }

    public FacebookController setOnUserInfoLoadListener(OnUserInfoLoadListener listener){
        mUserInfoLoadListener = listener;
        return this;
    }

    public FacebookController setOnPhotoLoadListener(OnPhotoLoadListener listener){
        mPhotoLoadListener = listener;
        return this;
    }

    // 페북 연동 (기존 내 정보 연동)
    public void connect(final Fragment fragment, CallbackManager callbackManager){
        // Initializes the SDK before the access-token check, which reads the SDK's current token.
        FacebookSdk.sdkInitialize(fragment.getContext());

        if(!isLoggedIn()){
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if(mConnectListener != null){
                        mConnectListener.onConnected();
                    }
                }
                @Override
                public void onCancel() {
                    if(mConnectListener != null){
                        mConnectListener.onCancelled();
                    }
                }
                @Override
                public void onError(FacebookException error) {
                    if(mConnectListener != null){
                        mConnectListener.onNetworkError();
                    }
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        }else{
            if(mConnectListener != null){
                mConnectListener.onConnected();
            }
        }
    }

    /**
     * Drops every listener so results that arrive after a screen is gone are silently ignored
     * instead of reaching that screen.
     */
    public void stop(){
        mConnectListener = null;
        mUserInfoLoadListener = null;
        mRegisterListener = null;
        mPhotoLoadListener = null;
    }

    //facebook 유저 정보 가져오기
    public void getUserInfo(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback(){
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if(response.getError() == null){
                            if(mUserInfoLoadListener != null){
                                // Parsing and caching happen only inside the listener check, so
                                // with no listener set the profile is never stored and register
                                // has nothing to read.
                                FacebookUserInfo userInfo = GsonParser.getInstance().fromJson(object.toString(), FacebookUserInfo.class);
                                mFacebookUserInfo = userInfo;
                                mUserInfoLoadListener.onUserInfoLoaded(userInfo);
                            }
                        }else{
                            if(mUserInfoLoadListener != null){
                                mUserInfoLoadListener.onUserInfoLoadNetworkError();
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", mFields);
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Always starts a login asking for the photo permission, even if it was granted earlier,
     * unlike getPhotos which checks first.
     */
    public void getAlbums(final Fragment fragment, final CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only permissions granted by this login count; if the photo permission is absent
                // from them, the listener hears onNoFacebookPermission instead.
                for(String permission : loginResult.getRecentlyGrantedPermissions()) {
                    if(permission.equals(photoPermissions.get(0))){
                        if(mConnectListener != null){
                            mConnectListener.onConnected();
                        }
                        loadAlbumList();
                        return;
                    }
                }
                if(mConnectListener != null){
                    mConnectListener.onNoFacebookPermission();
                }
            }

            @Override
            public void onCancel() {
                if(mConnectListener != null){
                    mConnectListener.onCancelled();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if(mConnectListener != null){
                    mConnectListener.onNetworkError();
                }
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(fragment, photoPermissions);
    }

    private void loadAlbumList(){
    }

    /**
     * True only when a token exists and its granted permissions include the photo permission;
     * false when logged out.
     */
    private boolean checkPhotoPermission(){
        boolean hasPermission = false;
        if(isLoggedIn()){
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if(accessToken != null) {
                for (String permission : accessToken.getPermissions()) {
                    if(permission.equals(photoPermissions.get(0))){
                        hasPermission = true;
                        break;
                    }
                }
            }
        }
        return hasPermission;
    }

    /**
     * Loads one page of the user's uploaded photos, first running a login for the photo permission
     * if the current token lacks it, then continuing with the same pageSize and token once it is
     * granted.
     */
    public void getPhotos(final Fragment fragment, CallbackManager callbackManager, final int pageSize, final String nextPageToken) {

        if(!checkPhotoPermission()){
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    for(String permission : loginResult.getRecentlyGrantedPermissions()) {
                        if(permission.equals(photoPermissions.get(0))){
                            if(mConnectListener != null){
                                mConnectListener.onConnected();
                            }

                            getPhotoList(pageSize, nextPageToken);
                            return;
                        }
                    }
                    if(mConnectListener != null){
                        mConnectListener.onNoFacebookPermission();
                    }
                }

                @Override
                public void onCancel() {
                    if(mConnectListener != null){
                        mConnectListener.onCancelled();
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if(mConnectListener != null){
                        mConnectListener.onNetworkError();
                    }
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(fragment, photoPermissions);
        }else{
            getPhotoList(pageSize, nextPageToken);
        }
    }

    /**
     * Sends pageSize as limit and the paging token as after, asking only for each photo's source,
     * so pageSize 20 with the token from the previous page returns the next 20 photos.
     */
    private void getPhotoList(int pageSize, String nextPageToken){
        // Version is pinned in the path, so responses keep that Graph API version's shape
        // regardless of the SDK default.
        String path = "/v2.2/me/photos/uploaded";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, path, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object = response.getJSONObject();

                // Failure is decided only by the missing JSON body; the response's error object is
                // not inspected separately.
                if (object != null) {
                    FacebookPhotoResponse photoResponse = GsonParser.getInstance().fromJson(object.toString(), FacebookPhotoResponse.class);
                    if (mPhotoLoadListener != null) {
                        // The listener receives the token to pass back into getPhotos for the
                        // following page, along with that page's photos.
                        mPhotoLoadListener.onSuccess(photoResponse.getNextPageToken(),photoResponse.getData());
                    }
                }else{
                    if(mPhotoLoadListener != null){
                        mPhotoLoadListener.onFailed();
                    }
                }
            }
        });

        Bundle params = new Bundle();
        params.putString("after", nextPageToken);
        params.putInt("limit", pageSize);
        params.putString("fields", "source");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * An empty picture URL skips the download and uploads without a file; otherwise upload runs
     * later from imageDownloadTarget once Picasso delivers the bitmap.
     */
    public void register(){
        // 프로필 사진 url 주소가 없으면 file null 로 올리기.
        if(!mFacebookUserInfo.getPictureUrl().equals("")) {
            Picasso.with(mApplicationContext).load(mFacebookUserInfo.getPictureUrl()).into(imageDownloadTarget);
        }else{
            photoFile = null;
            upload();
        }

    }

    // 계정 생성.
    private void upload(){
        String url = mApplicationContext.getString(R.string.url_register);

        new HttpRequest<>(url, UserSignInResponse.class, new HttpRequest.RequestListener<UserSignInResponse>() {
            @Override
            public void onSuccess(UserSignInResponse response) {
                // Only result code 105 counts as success; any other code is reported the same way
                // as a failed request.
                if(response.getResult() == 105){
                    // 계정생성 성공하면 로그인 성공 처리.
                    User.setLogin(response.getMemIdx(), "F");
                    User.setPhoto(response.getPhoto());
                    User.setUserName(response.getName());
                    User.setDeviceID("");
                    // The server returns the subscription flag as a string, and only "Y" turns the
                    // email notification setting on.
                    SettingController.setNotificationEmailSetting(mApplicationContext, response.getEmailSubscribe().equals("Y"));

                    if(mRegisterListener != null){
                        mRegisterListener.onRegisterSuccess();
                    }
                }else{
                    if(mRegisterListener != null){
                        mRegisterListener.onRegisterNetworkError();
                    }
                }
            }

            @Override
            public void onFailed() {
                if(mRegisterListener != null){
                    mRegisterListener.onRegisterNetworkError();
                }
            }
        })
                .addParam("mem_name", mFacebookUserInfo.getName())
                .addParam("mem_email", mFacebookUserInfo.getEmail())
                .addParam("mem_pwd", "")
                .addParam("mem_status", "")
                .addParam("mem_type", "F")
                .addParam("mem_facebook_id", mFacebookUserInfo.getId())
                .attachImage("file", photoFile, true)
                .post(true);
    }

    public interface OnFacebookConnectListener{
        void onCancelled();
        void onConnected();
        void onNoFacebookPermission();
        void onNetworkError();
    }

    public interface OnUserInfoLoadListener{
        void onUserInfoLoaded(FacebookUserInfo info);
        void onUserInfoLoadNetworkError();
    }

    public interface OnRegisterListener{
        void onRegisterSuccess();
        void onRegisterNetworkError();
    }

    public interface OnPhotoLoadListener{
        /**
         * nextPageToken comes from the Graph response and goes back into getPhotos to fetch the
         * page after this one.
         */
        void onSuccess(String nextPageToken, ArrayList<FacebookPhoto> photos);
        void onFailed();
    }


    //사진 다운받고 등록하기
    Target imageDownloadTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            File file = new File(CommonUtils.getCacheDir(), TEMP_PIC_NAME);

            try{
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Re-encodes the bitmap as JPEG at quality 100 into the fixed cache file before
                // uploading it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            }catch (FileNotFoundException e){
                Log.e("TAG", "Error saving image file: " + e.getMessage());
            }catch (IOException e){
                Log.e("TAG", "Error saving image file: " + e.getMessage());
            }

            // photoFile is set before upload because upload reads the field rather than taking a
            // parameter.
            photoFile = Uri.fromFile(file);
            upload();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            photoFile = null;
            if(mRegisterListener != null){
                mRegisterListener.onRegisterNetworkError();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };
}
