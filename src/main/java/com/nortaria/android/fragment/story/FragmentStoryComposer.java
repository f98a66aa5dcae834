/*
 * Screen for writing a news feed post with an optional attachment: a YouTube video, a song or a
 * photo. Each attach button opens a selector dialog, and that dialog's callback fills the shared
 * mAttachType, mAttachData and mSelectedSongId fields and shows a preview. A text watcher rebuilds
 * the options menu, so the save item appears only while the message is not blank. save() checks
 * the message again and posts it with the attachment fields, plus an image for photo or music. On
 * success it broadcasts that a post was added and closes the screen.
 */
package com.nortaria.android.fragment.story;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.FragmentYoutubeSearch;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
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

public class FragmentStoryComposer extends ToolbarFragmentBase {
    
    /**
     * These views are looked up in onContentViewCreated and are null before that, which is why
     * onCreateOptionsMenu checks mTxtMessage for null before reading it.
     */
    ImageButton mBtnYoutube;
    ImageButton mBtnMusic;
    ImageButton mBtnCamera;
    ImageButton mBtnGallery;
    ImageButton mBtnFacebook;
    ImageButton mBtnRemove;
    RelativeLayout mViewGroupAttach;
    EditText mTxtMessage;
    ImageView mPicView;
    LinearLayout mViewGroupAttachButtons;
    TextView mTxtTitle;
    TextView mTxtSubTitle;
    
    /**
     * mAttachType is "" when nothing is attached, otherwise "youtube", "music" or "photo".
     * mAttachData holds a JSON description and stays "" for photos, whose image is sent as a file.
     * mSelectedSongId stays -1 until a song is picked and is only read for music.
     */
    String mAttachType = "";
    String mAttachData = "";
    long mSelectedSongId = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save item could not be
        // offered.
        setHasOptionsMenu(true);
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_newsfeed);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_newsfeed_composer;
    }

    @Override
    protected boolean isNeedLogin() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This runs again on every text change; a message of only spaces trims to "" and so gets
        // no save item.
        if(mTxtMessage != null && !mTxtMessage.getText().toString().trim().equals("")) {
            inflater.inflate(R.menu.save, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // save() checks the form itself; the event is then still handed on to the base class.
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        
        mViewGroupAttachButtons = (LinearLayout)getView().findViewById(R.id.viewGroupAttachButtons);
        mBtnYoutube = (ImageButton)getView().findViewById(R.id.btnYoutube);
        mBtnMusic = (ImageButton)getView().findViewById(R.id.btnMusic);
        mBtnCamera = (ImageButton)getView().findViewById(R.id.btnCamera);
        mBtnGallery = (ImageButton)getView().findViewById(R.id.btnGallery);
        mBtnFacebook = (ImageButton)getView().findViewById(R.id.btnFacebook);
        mBtnRemove = (ImageButton)getView().findViewById(R.id.btnRemove);
        mTxtMessage = (EditText)getView().findViewById(R.id.txtMessage);
        mViewGroupAttach = (RelativeLayout)getView().findViewById(R.id.viewGroupAttach);
        mPicView = (ImageView)getView().findViewById(R.id.picView);
        mTxtTitle = (TextView)getView().findViewById(R.id.txtTitle);
        mTxtSubTitle = (TextView)getView().findViewById(R.id.txtSubtitle);
        
        // the save action is only shown while a message is entered
        mTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        CommonUtils.setLogPageView(getActivity(), "/newsfeed/composer");
        
        setAnimation();

    }
    
    /**
     * Routes a click by comparing the view with each stored button, and a view matching none of
     * them is ignored. Remove clears all three attachment fields so that save() sends an empty
     * attach_type and attach_data.
     */
    public void viewOnClick(View view) {
        if(view.equals(mBtnYoutube)) {
            attachYoutube();
        }
        else if(view.equals(mBtnMusic)) {
            attachMusic();
        }
        else if(view.equals(mBtnCamera)) {
            attachPhoto("CAMERA");
        }
        else if(view.equals(mBtnGallery)) {
            attachPhoto("GALLERY");
        }
        else if(view.equals(mBtnFacebook)) {
            attachPhoto("FACEBOOK");
        }
        else if(view.equals(mBtnRemove)) {
            mViewGroupAttach.setVisibility(View.GONE);
            mAttachType = "";
            mAttachData = "";
            mSelectedSongId = -1;
        }
    }
    
    private void attachYoutube() {
        NaviUtils.showDialog(getHomeActivity(), DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE", "", new FragmentYoutubeSearch.YoutubeSearchListener() {
            @Override
            public void onSelected(String id, String title, String thumb_url) {
                try {
                    // The chosen video is stored as JSON with id, title and photo keys. Only the
                    // title line is shown, and the thumbnail URL loads into the preview with the
                    // default artwork as placeholder.
                    JSONObject j = new JSONObject();
                    j.put("id", id);
                    j.put("title", title);
                    j.put("photo", thumb_url);
                    mAttachType="youtube";
                    mAttachData = j.toString();
                    mViewGroupAttach.setVisibility(View.VISIBLE);
                    mTxtTitle.setVisibility(View.VISIBLE);
                    mTxtSubTitle.setVisibility(View.GONE);
                    ImageLoadController.load(getHomeActivity(), thumb_url, R.drawable.default_artwork_medium, mPicView);
                    mTxtTitle.setText(title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void attachMusic() {
        NaviUtils.showMusicSearchDialog(getHomeActivity(), FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
            @Override
            public void onSelected(List<Song> items) {
                // The selector runs in single mode, so only the first song of the list is used.
                Song song = items.get(0);
                mViewGroupAttach.setVisibility(View.VISIBLE);
                mTxtTitle.setVisibility(View.VISIBLE);
                mTxtSubTitle.setVisibility(View.VISIBLE);
                mTxtTitle.setText(song.mSongName);
                mTxtSubTitle.setText(song.mArtistName);
                // Kept apart from the JSON so that save() can fetch this song's artwork bitmap by
                // its id.
                mSelectedSongId = song.mSongId;
                
                JSONObject j = new JSONObject();
                try {
                    j.put("id", song.mSongId);
                    j.put("title", song.mSongName);
                    j.put("artist", song.mArtistName);
                    mAttachType="music";
                    mAttachData = j.toString();
                    // The artwork is loaded into the preview by song id; save() later asks the
                    // same loader for the bitmap to upload.
                    ArtworkLoader.getInstance().load(song.mSongId, -1, ArtworkLoader.ArtworkSize.MEDIUM, false, false, 0, mPicView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void attachPhoto(String mode) {

        // mode picks the source (CAMERA, GALLERY or FACEBOOK). The chosen bitmap is kept only in
        // the preview view, and save() reads it back from there.
        DialogPhotoSelector.newInstance(mode, 1024, 1024, -1, -1, true, new DialogPhotoSelector.PhotoSelectorListener() {
            @Override
            public void onSelected(Bitmap bitmap) {
                mAttachType="photo";
                // Photos carry no JSON description; the image itself goes as the file part.
                mAttachData = "";
                
                mViewGroupAttach.setVisibility(View.VISIBLE);
                mTxtTitle.setVisibility(View.GONE);
                mTxtSubTitle.setVisibility(View.GONE);
                mPicView.setImageBitmap(bitmap);
            }
        }).show(getChildFragmentManager(), "photo_selector");
    }
    
    /**
     * Shows a toast and returns false for a blank or whitespace-only message, for example "   ".
     */
    private boolean checkForm() {
        if(mTxtMessage.getText().toString().trim().equals("")) {
            Toast.makeText(getHomeActivity(), R.string.msg_input_message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    private void save() {
        
        if(checkForm()) {
            // The loading view stays up until one of the two callbacks restores the content view.
            showLoadingView();
            
            HttpRequest http = new HttpRequest<>(getHomeActivity(), R.string.url_newsfeed_add, SimpleResponse.class, new HttpRequest.RequestListener<SimpleResponse>() {
                @Override
                public void onSuccess(SimpleResponse response) {
                    showContentView();
                    
                    // Screens listening for this broadcast can reload before the composer closes
                    // itself.
                    BroadcastController.sendNewsfeedAdded();
                    
                    getHomeActivity().closeTopContentFragment();
                }

                @Override
                public void onFailed() {
                    showContentView();
                    CommonUtils.showToastNetworkError(getHomeActivity());
                }
            });
            
            // The message is sent trimmed. With no attachment, attach_type and attach_data go as
            // empty strings.
            http.addParam("message", mTxtMessage.getText().toString().trim());
            http.addParam("attach_type", mAttachType);
            http.addParam("attach_data", mAttachData);
            
            if(mAttachType.equals("photo")) {
                // The image comes from the preview's drawable, which attachPhoto set from the
                // chosen bitmap.
                Bitmap bitmap = ((BitmapDrawable)mPicView.getDrawable()).getBitmap();
                http.attachImage("file", bitmap, true);
            }
            else if(mAttachType.equals("music")) {
                // When the loader returns null for this song id, the post goes without a file and
                // only attach_data describes the song.
                Bitmap bm = ArtworkLoader.getInstance().getArtwork(mSelectedSongId, -1);
                if(bm != null) {
                    http.attachImage("file", bm, true);
                }
            }
            
            http.post(true);
        }
    }
    
    private void setAnimation() {
        // Each attach button starts shifted down by the pixel size UIUtils gives for 50 and slides
        // back to 0 over 250 ms, delayed 100 ms per index; the third button (i = 2) waits 200 ms
        // and settles at 450 ms.
        int offset = UIUtils.getPixelSize(getHomeActivity(), 50);

        for(int i = 0; i < mViewGroupAttachButtons.getChildCount(); i++) {
            View view = mViewGroupAttachButtons.getChildAt(i);
            long delayTime = 100 * i;
            ViewCompat.setTranslationY(view, offset);
            ViewCompat.animate(view).setStartDelay(delayTime).setDuration(250).translationY(0f).start();
        }

    }
}
