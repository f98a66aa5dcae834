/*
 * Lets the user write a news feed message, optionally attach one YouTube video, library song or
 * photo, and post it to the server. onCreate binds the views, rebuilds the options menu on every
 * edit of the message, and slides the attach buttons in. Each picker callback overwrites the
 * shared attachment fields (mAttachType, mAttachData, mSelectedSongId) and fills the preview area,
 * so only the last pick is kept; the remove button resets them. save() posts the message and
 * attachment fields, adding an image file for photo or song attachments, then broadcasts the new
 * post and leaves the screen on success.
 */
package com.nortaria.android.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.FragmentYoutubeSearch;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.response.SimpleResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class NewsFeedComposerActivity extends SubActivityBase {

    LinearLayout mViewGroupAttachButtons;

    ImageButton mBtnYoutube;
    ImageButton mBtnMusic;
    ImageButton mBtnCamera;
    ImageButton mBtnGallery;
    ImageButton mBtnFacebook;
    ImageButton mBtnRemove;

    EditText mTxtMessage;

    RelativeLayout mViewGroupAttach;
    ImageView mPicView;
    TextView mTxtTitle;
    TextView mTxtSubTitle;

    /**
     * An empty type means nothing is attached; otherwise it is "youtube", "music" or "photo". The
     * data holds a JSON string for youtube and music and stays empty for photo. Both are sent
     * unchanged by save().
     */
    String mAttachType = "";
    String mAttachData = "";
    /**
     * -1 means no song. Only the music callback sets it, and save() reads it only when the type is
     * "music" to fetch the artwork bitmap.
     */
    long mSelectedSongId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed_composer);

        getSupportActionBar().setTitle(R.string.title_newsfeed);

        /* view */
        mViewGroupAttachButtons = (LinearLayout) findViewById(R.id.viewGroupAttachButtons);
        mBtnYoutube = (ImageButton) findViewById(R.id.btnYoutube);
        mBtnMusic = (ImageButton) findViewById(R.id.btnMusic);
        mBtnCamera = (ImageButton) findViewById(R.id.btnCamera);
        mBtnGallery = (ImageButton) findViewById(R.id.btnGallery);
        mBtnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
        mBtnRemove = (ImageButton) findViewById(R.id.btnRemove);

        mTxtMessage = (EditText) findViewById(R.id.txtMessage);

        mViewGroupAttach = (RelativeLayout) findViewById(R.id.viewGroupAttach);
        mPicView = (ImageView) findViewById(R.id.picView);
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mTxtSubTitle = (TextView) findViewById(R.id.txtSubtitle);

        /* watcher */
        mTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke invalidates the menu so onCreateOptionsMenu can show or hide the
                // save action as the text becomes blank or non-blank.
                supportInvalidateOptionsMenu();
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /* log page view */
        CommonUtils.setLogPageView(this, "/newsfeed/composer");

        // Runs after the views are bound because it animates the children of
        // mViewGroupAttachButtons.
        setAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated invalidations from stacking extra save items. The save
        // action only appears for non-blank text: "   " trims to "" and shows no save item.
        menu.clear();
        if(!mTxtMessage.getText().toString().trim().equals("")){
            getMenuInflater().inflate(R.menu.save, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_save:
                save();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches clicks by comparing the clicked view with the bound buttons. Camera, gallery and
     * Facebook share attachPhoto with a mode string. Remove hides the preview and puts all three
     * attachment fields back to their no-attachment values.
     */
    public void viewOnClick(View view){
        if(view.equals(mBtnYoutube)){
            attachYoutube();
        }
        else if(view.equals(mBtnMusic)){
            attachMusic();
        }
        else if(view.equals(mBtnCamera)){
            attachPhoto("CAMERA");
        }
        else if(view.equals(mBtnGallery)){
            attachPhoto("GALLERY");
        }
        else if(view.equals(mBtnFacebook)){
            attachPhoto("FACEBOOK");
        }
        else if(view.equals(mBtnRemove)){
            mViewGroupAttach.setVisibility(View.GONE);
            mAttachType = "";
            mAttachData = "";
            mSelectedSongId = -1;
        }
    }

    private void attachYoutube(){
        NaviUtils.showDialog(this,
                DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL,
                "YOUTUBE",
                "",
                new FragmentYoutubeSearch.YoutubeSearchListener() {
                    @Override
                    public void onSelected(String id, String title, String thumb_url) {
                        try{
                            // The YouTube attachment is sent as JSON with the keys id, title and
                            // photo, where photo is the thumbnail URL.
                            JSONObject j = new JSONObject();
                            j.put("id", id);
                            j.put("title", title);
                            j.put("photo", thumb_url);

                            mAttachType = "youtube";
                            mAttachData = j.toString();

                            mViewGroupAttach.setVisibility(View.VISIBLE);
                            mTxtTitle.setVisibility(View.VISIBLE);
                            mTxtSubTitle.setVisibility(View.GONE);
                            // The thumbnail is loaded from its URL, with the default artwork
                            // drawable passed alongside it for the preview.
                            ImageLoadController.load(NewsFeedComposerActivity.this, thumb_url, R.drawable.default_artwork_medium, mPicView);
                            mTxtTitle.setText(title);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
    }


    private void attachMusic(){
        NaviUtils.showMusicSearchDialog(this, FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
            @Override
            public void onSelected(List<Song> items) {
                // Only the first song is used, matching the SINGLE selection mode requested above.
                Song song = items.get(0);

                mViewGroupAttach.setVisibility(View.VISIBLE);
                mTxtTitle.setVisibility(View.VISIBLE);
                mTxtSubTitle.setVisibility(View.VISIBLE);

                mTxtTitle.setText(song.mSongName);
                mTxtSubTitle.setText(song.mArtistName);

                // Kept separately from the JSON so save() can look up the song's artwork bitmap by
                // id.
                mSelectedSongId = song.mSongId;

                JSONObject j = new JSONObject();
                try {
                    j.put("id", song.mSongId);
                    j.put("title", song.mSongName);
                    j.put("artist", song.mArtistName);

                    mAttachType = "music";
                    mAttachData = j.toString();

                    // The preview artwork comes from the song id rather than from a URL.
                    ArtworkLoader.getInstance().load(song.mSongId, -1, ArtworkLoader.ArtworkSize.MEDIUM, false, false, 0, mPicView);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }


    private void attachPhoto(String mode){
        // The mode from viewOnClick picks the photo source. The listener gets a Bitmap and not a
        // path, which is why mAttachData stays empty for photos.
        DialogPhotoSelector.newInstance(mode, 1024, 1024, -1, -1, true, new DialogPhotoSelector.PhotoSelectorListener() {
            @Override
            public void onSelected(Bitmap bitmap) {

                mAttachType = "photo";
                mAttachData = "";

                mViewGroupAttach.setVisibility(View.VISIBLE);
                mTxtTitle.setVisibility(View.GONE);
                mTxtSubTitle.setVisibility(View.GONE);
                // The picked bitmap is held only by this ImageView; save() reads it back from the
                // view's drawable to upload it.
                mPicView.setImageBitmap(bitmap);
            }
        }).show(getSupportFragmentManager(), "photo_selector");
    }


    /**
     * Shows a toast and returns false when the trimmed message is empty, so save() sends nothing.
     */
    private boolean checkForm(){
        boolean ret = false;

        if(mTxtMessage.getText().toString().trim().equals("")){
            Toast.makeText(this, R.string.msg_input_message, Toast.LENGTH_SHORT).show();
        }
        else{
            ret = true;
        }

        return ret;
    }

    private void save(){
        if(checkForm()){
            // The loading indicator is hidden in both the success and failure callbacks.
            CommonUtils.showLoading(getSupportFragmentManager(), "", false);

            HttpRequest http = new HttpRequest<SimpleResponse>(this, R.string.url_newsfeed_add, SimpleResponse.class,
                    new HttpRequest.RequestListener<SimpleResponse>() {

                        @Override
                        public void onSuccess(SimpleResponse response) {
                            CommonUtils.hideLoading(getSupportFragmentManager());
                            // Other screens are notified of the new post before the composer
                            // closes itself.
                            BroadcastController.sendNewsfeedAdded();
                            onBackPressed();
                        }

                        @Override
                        public void onFailed() {
                            CommonUtils.hideLoading(getSupportFragmentManager());
                            CommonUtils.showToastNetworkError(NewsFeedComposerActivity.this);
                        }
                    });

            http.addParam("message", mTxtMessage.getText().toString().trim());
            http.addParam("attach_type", mAttachType);
            http.addParam("attach_data", mAttachData);

            // Photo uploads rely on mPicView still showing the BitmapDrawable that setImageBitmap
            // set.
            if(mAttachType.equals("photo")){
                Bitmap bitmap = ((BitmapDrawable)mPicView.getDrawable()).getBitmap();
                http.attachImage("file", bitmap, true);
            }
            else if(mAttachType.equals("music")){
                // A song's artwork is attached only if getArtwork returns a bitmap; when it
                // returns null, only the message and JSON fields are posted.
                Bitmap bm = ArtworkLoader.getInstance().getArtwork(mSelectedSongId, -1);
                if(null != bm){
                    http.attachImage("file", bm, true);
                }
            }

            http.post(true);
        }
    }

    /**
     * Slides each attach button up from an offset of getPixelSize(this, 50) to its resting place,
     * staggered by index. With a 100 ms step and 250 ms duration, child 0 runs from 0 to 250 ms
     * and child 2 from 200 to 450 ms.
     */
    private void setAnimation(){
        int height = UIUtils.getPixelSize(this, 50);

        for(int i=0; i<mViewGroupAttachButtons.getChildCount(); i++){
            View view = mViewGroupAttachButtons.getChildAt(i);
            long delay = (long)(i * 100);

            // The offset is set before the animation starts so each button begins hidden below its
            // resting place rather than jumping there.
            ViewCompat.setTranslationY(view, height);
            ViewCompat.animate(view).setStartDelay(delay).setDuration(250).translationY(0).start();
        }

    }


}
