/*
 * Shows one song's detail page: a parallax header with artwork, title, artist, a like button and a
 * YouTube button, above tabs for comments, recent listeners, likes and lyrics. On creation it
 * requests the song's info by music_id. onSuccess fills the header and stores the title, artist
 * and lyrics before calling init(); getTabFragment hands mLyrics to the lyrics tab. If a response
 * arrives after instance state was saved, mShouldClose is set instead, and onResume closes the
 * page. A RESULT_OK delivered to onActivityResult reloads the comment tab; the comment input
 * screen returns that result after a successful post.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.nortaria.android.R;
import com.nortaria.android.activity.base.TabbarParallaxActivityBase;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.musicview.FragmentMusicViewComment;
import com.nortaria.android.fragment.musicview.FragmentMusicViewLike;
import com.nortaria.android.fragment.musicview.FragmentMusicViewLyrics;
import com.nortaria.android.fragment.musicview.FragmentMusicViewRecentListener;
import com.nortaria.android.helper.MusicLikeHelper;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;
import com.squareup.picasso.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicViewActivity extends TabbarParallaxActivityBase implements HttpRequest.RequestListener<JSONObject> {
    /**
     * Read from the music_id extra, with -1 if the extra is missing; it is sent with the info
     * request and passed to every tab.
     */
    long mMusicId;
    /**
     * Index of the tab to select once info has loaded; it comes from the tab extra and defaults to
     * 0.
     */
    int mInitTab;
    KenBurnsView mKenBurnsView;
    /**
     * Set when a network callback arrives after instance state was saved; onResume then closes the
     * page.
     */
    boolean mShouldClose = false;
    String mArtist;
    String mTitle;
    String mLyrics;
    /**
     * Kept so that onActivityResult can refresh the comments; it is assigned only when
     * getTabFragment builds position 0.
     */
    FragmentMusicViewComment mFragmentMusicViewComment;

    @Override
    protected void onResume() {
        super.onResume();
        // Closing is deferred to this point rather than done inside the callback that set the
        // flag.
        if (mShouldClose) {
            onBackPressed();
        }
    }

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        super.onContentViewCreated(savedInstanceState);
        mMusicId = getIntent().getLongExtra("music_id", -1);
        mInitTab = getIntent().getIntExtra("tab", 0);

        // Keeps up to four pages on each side of the current page alive, instead of the default of
        // one, so nearby tabs are not rebuilt while swiping.
        getViewPager().setOffscreenPageLimit(4);
        getViewPager().setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        setCollapsingTopMargin(UIUtils.getPixelSize(this, 130));

        getFloatingActionButton().setVisibility(View.VISIBLE);
        getFloatingActionButton().setImageResource(R.drawable.ic_comment);
        getFloatingActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (User.checkLogin(MusicViewActivity.this)) {
                    // The heading passed to the input screen has the form "artist - title", for
                    // example "A - B".
                    NaviUtils.showMusicCommentInput(MusicViewActivity.this, mMusicId, mArtist + " - " + mTitle);
                }
            }
        });

        loadMusicInfo();
    }

    @Override
    protected int getParallaxHeight() {
        // The header takes half the screen height; a 1920-pixel-tall screen gives 960.
        return (int) (UIUtils.getScreenHeight(this) * 0.5);
    }

    @Override
    protected Fragment getTabFragment(int position) {
        FragmentBase fragment;
        switch(position) {
            case 0:
                // Position 0 also records the fragment in mFragmentMusicViewComment so that it can
                // be refreshed later.
                mFragmentMusicViewComment = FragmentMusicViewComment.newInstance(mMusicId);
                fragment = mFragmentMusicViewComment;
                break;
            case 1:
                fragment = FragmentMusicViewRecentListener.newInstance(mMusicId);
                break;
            case 2:
                fragment = FragmentMusicViewLike.newInstance(mMusicId);
                break;
            default:
                // Every position from 3 up gets the lyrics tab, built with mLyrics as it is when
                // this runs.
                fragment = FragmentMusicViewLyrics.newInstance(mLyrics);
        }
        return fragment;
    }

    @Override
    protected String[] getTabs() {
        return getResources().getStringArray(R.array.tabs_music_view);
    }

    @Override
    protected int onGetParallaxViewResource() {
        return R.layout.musicview_parallax_view;
    }

    @Override
    protected int onGetPinnedViewResource() {
        return R.layout.musicview_pinned_view;
    }

    private void loadMusicInfo() {
        // The loading indicator stays up until onSuccess or onFailed hides it.
        CommonUtils.showLoading(getSupportFragmentManager(), "", false);

        HttpRequest<JSONObject> httpRequest = new HttpRequest<>(getString(R.string.url_music_info), JSONObject.class, this);
        httpRequest.addParam("music_id", mMusicId);
        httpRequest.get();
    }

    @Override
    public void onSuccess(JSONObject root) {
        CommonUtils.hideLoading(getSupportFragmentManager());

        // When state has been saved the response is dropped and the page is marked to close on
        // resume.
        if (isSavedInstanceState()) {
            mShouldClose = true;
        } else {
            try {
                int result = root.getInt("result");
                // Result codes are compared with integer resources; any code other than found or
                // not found hides the loading indicator but leaves the header empty and the page
                // open.
                if (result == getResources().getInteger(R.integer.result_code_music_info_found)) {
                    JSONObject dataObj = root.getJSONObject("data");
                    String artwork = dataObj.getString("artwork");
                    mTitle = dataObj.getString("title");
                    mArtist = dataObj.getString("artist");
                    String like = dataObj.getString("like");
                    int like_cnt = dataObj.getInt("like_cnt");
                    mLyrics = dataObj.getString("lyrics");
                    getViewPager().setCurrentItem(mInitTab);

                    // Requests the large variant of the artwork: "cover.jpg" becomes
                    // "cover_l.jpg", and every ".jpg" in the URL is replaced.
                    artwork = artwork.replace(".jpg", "_l.jpg");

                    TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
                    TextView txtArtist = (TextView)findViewById(R.id.txtArtist);
                    mKenBurnsView = (KenBurnsView)findViewById(R.id.picView1);
                    Button btnLike = (Button)findViewById(R.id.btnLike);
                    ImageButton btnYoutube = (ImageButton)findViewById(R.id.btnYoutube);

                    // The Ken Burns animation is paused until an image is in place; it resumes at
                    // once for the default drawable, or in coverPhotoCallback.onSuccess after a
                    // remote load, and stays paused if that load fails.
                    mKenBurnsView.pause();

                    txtTitle.setText(mTitle);
                    txtArtist.setText(mArtist);
                    if (artwork == null || artwork.equals("")) {
                        mKenBurnsView.setImageResource(R.drawable.default_artwork_medium);
                        mKenBurnsView.resume();
                    } else {
                        ImageLoadController.load(this, artwork, mKenBurnsView, coverPhotoCallback);
                    }

                    MusicLikeHelper.setLikeButtonHandler(this, btnLike, mMusicId, like, like_cnt, new MusicLikeHelper.LikeListener() {
                        @Override
                        public void onStatusChanged(String newStatus, int newCnt) {
                            // The new like status and count are broadcast so that other screens
                            // showing this song can update.
                            BroadcastController.sendOnLikeCountUpdated(mMusicId, newStatus, newCnt);
                        }
                    });

                    btnYoutube.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog receives "title artist" in that order, while the comment
                            // button uses "artist - title".
                            NaviUtils.showDialog(MusicViewActivity.this, DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE_MUSIC", mTitle + " " + mArtist, null);

                        }
                    });

                    // init() runs only after the header and the stored fields are filled in.
                    init();
                    getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE);
                    CommonUtils.setLogPageView(this, "/musicinfo");
                } else if (result == getResources().getInteger(R.integer.result_code_music_info_notfound)) {
                    CommonUtils.showToastNetworkError(this);
                    onBackPressed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                CommonUtils.showToastNetworkError(this);
                onBackPressed();
            }
        }
    }

    @Override
    public void onFailed() {
        CommonUtils.hideLoading(getSupportFragmentManager());
        CommonUtils.showToastNetworkError(this);
        // A failure uses the same rule as onSuccess: close now, or defer the close to onResume if
        // state has been saved.
        if (isSavedInstanceState()) {
            mShouldClose = true;
        } else {
            onBackPressed();
        }
    }

    private Callback coverPhotoCallback = new Callback() {
        @Override
        public void onSuccess() {
            mKenBurnsView.resume();
        }

        @Override
        public void onError() {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any child activity that returns RESULT_OK triggers a
        // reload of the comments.
        if (resultCode == Activity.RESULT_OK) {
            mFragmentMusicViewComment.refresh();
        }
    }
}
