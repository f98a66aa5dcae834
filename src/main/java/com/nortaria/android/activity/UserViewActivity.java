/*
 * Profile screen for the member id passed as "mem_idx". It has a parallax header with cover,
 * photo, counts, and follow and friend buttons, plus tabbed lists for that member.
 * onContentViewCreated binds the views and creates a UserInfoLoadController. onStart and onStop
 * start and stop the controller, which reports back through onConnecting, onUserInfoLoaded,
 * onCancelled or onUserInfoLoadFailed. onUserInfoLoaded fills the header, wires the click handlers
 * and then calls init. When the member is the signed-in user, cover editing replaces the follow
 * and friend buttons, and a compose button appears on the second tab. Two static fields publish
 * which member is on screen.
 */
package com.nortaria.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.nortaria.android.R;
import com.nortaria.android.activity.base.TabbarParallaxActivityBase;
import com.nortaria.android.controller.UserInfoLoadController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.base.HttpRecyclerViewFragmentBase;
import com.nortaria.android.fragment.userview.FragmentUserFavoriteSongs;
import com.nortaria.android.fragment.userview.FragmentUserRecentSong;
import com.nortaria.android.fragment.userview.FragmentUserStory;
import com.nortaria.android.helper.FollowButtonHelper;
import com.nortaria.android.helper.FriendButtonHelper;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.UserInfo;
import com.nortaria.android.models.response.SimpleResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.UIUtils;

public class UserViewActivity extends TabbarParallaxActivityBase implements ViewPager.OnPageChangeListener, UserInfoLoadController.OnUserInfoLoadListener {

    /**
     * Shared by every instance; whichever profile screen last resumed or finished loading owns
     * these values.
     */
    public static long currentViewMemIdx = 0;
    public static String currentViewMemName;
    /**
     * Per screen, so opening a second profile leaves the first one's member as it was.
     */
    long memIdx;
    String memName;

    KenBurnsView mPicView1;
    ImageView mPicUser;
    TextView mTxtName, mTxtStatus, mTxtAddress, mTxtFriends, mTxtFollower, mTxtFollowing;
    ImageButton mBtnEditCover;

    Button mBtnFollow;
    Button mBtnFriend;
    LinearLayout mButtonsWrapper;

    UserInfoLoadController mUserInfoController;

    /**
     * Checked in onResume; when true, the screen goes back as soon as it resumes.
     */
    boolean mShouldClose = false;

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        super.onContentViewCreated(savedInstanceState);
        // Falls back to -1 when the extra is missing; the same id feeds the loader and every tab
        // fragment.
        memIdx = getIntent().getLongExtra("mem_idx", -1);
        getViewPager().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // Keeps up to three pages on each side of the current one alive, so swiping between tabs
        // does not recreate their fragments.
        getViewPager().setOffscreenPageLimit(3);
        // The collapsing header's top margin comes from UIUtils.getPixelSize applied to 135.
        setCollapsingTopMargin(UIUtils.getPixelSize(this, 135));

        // 탑 컨텐츠
        mPicUser = (ImageView)findViewById(R.id.picUser);
        mPicView1 = (KenBurnsView)findViewById(R.id.picView1);
        mTxtName = (TextView)findViewById(R.id.txtName);
        mTxtStatus = (TextView)findViewById(R.id.txtStatus);
        mTxtAddress = (TextView)findViewById(R.id.txtAddress);

        mTxtFriends = (TextView)findViewById(R.id.txtFriends);
        mTxtFollowing = (TextView)findViewById(R.id.txtFollowing);
        mTxtFollower = (TextView)findViewById(R.id.txtFollower);
        mBtnEditCover = (ImageButton)findViewById(R.id.btnEditCover);


        mBtnFollow = (Button)findViewById(R.id.btnFollow);
        mBtnFriend = (Button)findViewById(R.id.btnFriend);
        mButtonsWrapper = (LinearLayout)findViewById(R.id.buttonsWrapper);

        mPicView1.pause(); // 애니를 멈춰준다.



        getViewPager().addOnPageChangeListener(this);


        getFloatingActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newsfeed 작성
                NaviUtils.showNewsfeedComposer(UserViewActivity.this);
            }
        });


        // The controller is only created here; onStart starts it, so loading begins after the
        // views above are bound.
        mUserInfoController = UserInfoLoadController.newInstance(memIdx);
        getFloatingActionButton().setEnabled(false); // 처음부터 비활성화
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting with this activity as listener routes the load callbacks below; onStop stops it
        // again, so each start has a matching stop.
        mUserInfoController.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUserInfoController.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closing is routed through onBackPressed, so it goes through the same path as a user's
        // Back press.
        if(mShouldClose){
            onBackPressed();
        }

        // Resuming writes this screen's member back into the shared fields, so returning to an
        // earlier profile restores its id over a later one's.
        currentViewMemIdx = memIdx;
        currentViewMemName = memName;
    }

    @Override
    protected int getParallaxHeight() {
        // The header takes 60% of the screen height, e.g. 1920 px gives (int)1152.0 = 1152 px.
        return (int)(UIUtils.getScreenHeight(this) * 0.6);
    }

    @Override
    protected int onGetParallaxViewResource() {
        return R.layout.userview_parallax_view;
    }

    @Override
    protected int onGetPinnedViewResource() {
        return R.layout.userview_pinned_view;
    }

    @Override
    protected Fragment getTabFragment(int position) {
        HttpRecyclerViewFragmentBase fragment;
        // Position 0 shows recent songs and 1 shows stories; every other position gets favourite
        // songs, and each fragment gets memIdx.
        switch (position) {
            case 0:
                fragment = FragmentUserRecentSong.newInstance(memIdx);
                break;
            case 1:
                fragment = FragmentUserStory.newInstance(memIdx);
                break;
            default:
                fragment = FragmentUserFavoriteSongs.newInstance(memIdx);
                break;
        }
        return fragment;
    }

    @Override
    protected String[] getTabs() {
        return getResources().getStringArray(R.array.tabs_user_view);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The compose button is enabled and visible only on the stories tab of the user's own
        // profile; every other case hides and disables it.
        if(position == 1 && memIdx == User.getUserIDX()){
            getFloatingActionButton().setEnabled(true);
            getFloatingActionButton().setVisibility(View.VISIBLE);
        }else{
            getFloatingActionButton().setEnabled(false);
            getFloatingActionButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onConnecting() {
        // Shows the loading dialog that onUserInfoLoaded, onCancelled and onUserInfoLoadFailed
        // each hide again.
        CommonUtils.showLoading(getSupportFragmentManager(), "", false);
    }

    @Override
    public void onCancelled() {
        CommonUtils.hideLoading(getSupportFragmentManager());
    }

    @Override
    public void onUserInfoLoadFailed() {
        CommonUtils.hideLoading(getSupportFragmentManager());
        CommonUtils.showToastNetworkError(this);

        // A failed load closes the profile after the network toast, rather than leaving an empty
        // header.
        finish();
    }

    /**
     * The Ken Burns animation is paused during setup and resumes only once a cover image actually
     * loads; errors leave it paused.
     */
    private com.squareup.picasso.Callback coverPhotoCallback = new com.squareup.picasso.Callback(){
        public void onSuccess(){
            mPicView1.resume();
        }
        public void onError(){}
    };

    @Override
    public void onUserInfoLoaded(final UserInfo userInfo) {
        CommonUtils.hideLoading(getSupportFragmentManager());
        // mem_status starts empty and is not changed below, so the check that follows takes the
        // else branch and hides the status line.
        String mem_status = "";

        // Updated on every load, so the shared name matches the member whose data just arrived.
        currentViewMemName = userInfo.getName();

        // 탑뷰 초기화
        mTxtName.setText(userInfo.getName());

        if( !mem_status.equals("")){
            mTxtStatus.setText(mem_status);
            mTxtStatus.setSelected(true);

        }else{
            mTxtStatus.setVisibility(View.GONE);
        }

        // address
        if(userInfo.getCountry() != null && !userInfo.getCountry().equals("") && !userInfo.getCountry().equals("null")){
            String region = CommonUtils.getDisplayAddr(this, userInfo.getCountry(), userInfo.getState(), userInfo.getCity());
            mTxtAddress.setText(region);
        }else{
            mTxtAddress.setVisibility(View.GONE);
        }

        // Counts are turned into text by string concatenation, e.g. 12 becomes "12".
        mTxtFriends.setText("" + userInfo.getFriendsCnt());
        mTxtFollower.setText("" + userInfo.getFollowerCnt());
        mTxtFollowing.setText("" + userInfo.getFollowingCnt());


        // The follower, following and friend groups become clickable only when their count is
        // above zero. Each opens a rounded dialog of that list keyed by the user id as text.
        if(userInfo.getFollowerCnt() > 0) {
            LinearLayout viewGroupFollower = (LinearLayout) findViewById(R.id.viewGroupFollower);
            viewGroupFollower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NaviUtils.showDialog(UserViewActivity.this, DialogFragmentWrapper.DialogStyle.WHITE_ROUNDED, "FOLLOWER_LIST", userInfo.getId() + "", null);
                }
            });
        }

        if(userInfo.getFollowingCnt() > 0) {
            LinearLayout viewGroupFollowing = (LinearLayout) findViewById(R.id.viewGroupFollowing);
            viewGroupFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NaviUtils.showDialog(UserViewActivity.this, DialogFragmentWrapper.DialogStyle.WHITE_ROUNDED, "FOLLOWING_LIST", userInfo.getId() + "", null);
                }
            });
        }

        if(userInfo.getFriendsCnt() > 0) {
            LinearLayout viewGroupFriends = (LinearLayout) findViewById(R.id.viewGroupFriends);
            viewGroupFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NaviUtils.showDialog(UserViewActivity.this, DialogFragmentWrapper.DialogStyle.WHITE_ROUNDED, "FRIENDS_LIST", userInfo.getId() + "", null);
                }
            });
        }

        // 버튼 핸들링
        // 친구
        FriendButtonHelper.setFriendButtonHandler(this, mBtnFriend, memIdx, "", userInfo.isFriend(), new FriendButtonHelper.FriendListener() {
            @Override
            public void onStatusChanged(String newState) {
            }
        });

        // 유저 사진
        ImageLoadController.loadRounded(mPicUser.getContext(), userInfo.getPhoto(), CommonUtils.getUserDefaultProfilePhoto(this, true), mPicUser);
        mPicUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty photo URL makes the tap do nothing. Otherwise every ".jpg" is replaced
                // by "_l.jpg", e.g. "p/a.jpg" becomes "p/a_l.jpg", and that URL opens in the
                // viewer without sharing.
                if(!userInfo.getPhoto().equals("")){
                    String url = userInfo.getPhoto().replace(".jpg", "_l.jpg");
                    CommonUtils.showPhotoView(UserViewActivity.this, url, false);
                }
            }
        });

        // 커버
        final String coverPhoto = userInfo.getLargeCoverPhoto();
        // With no cover URL, nothing is loaded, no click handler is set and the animation stays
        // paused.
        if(!coverPhoto.equals("")){
            ImageLoadController.load(this, coverPhoto, mPicView1, coverPhotoCallback);
            mPicView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonUtils.showPhotoView(UserViewActivity.this, coverPhoto, false);
                }
            });
        }

        // 커버 사진 편집
        if(memIdx == User.getUserIDX()){
            mButtonsWrapper.setVisibility(View.GONE);
            mBtnEditCover.setVisibility(View.VISIBLE);
            mBtnEditCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A chosen bitmap is uploaded under the multipart name "file" to the cover
                    // update URL. Only on success is it shown locally and the animation resumed; a
                    // null bitmap sends nothing.
                    DialogPhotoSelector.newInstance(1024, 1024, 3, 2, new DialogPhotoSelector.PhotoSelectorListener() {
                        @Override
                        public void onSelected(final Bitmap bitmap) {
                            if(bitmap != null){
                                // 서버
                                CommonUtils.showLoading(getSupportFragmentManager(), "", false);
                                final HttpRequest<SimpleResponse> request = new HttpRequest<>(getString(R.string.url_member_update_cover), SimpleResponse.class, new HttpRequest.RequestListener<SimpleResponse>() {
                                    @Override
                                    public void onSuccess(SimpleResponse data) {
                                        // Both request callbacks skip the UI work once the
                                        // activity is finishing, since the response can arrive
                                        // after the screen closes.
                                        if(!isFinishing()) {
                                            CommonUtils.hideLoading(getSupportFragmentManager());
                                            mPicView1.setImageBitmap(bitmap);
                                            mPicView1.resume();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {
                                        if(!isFinishing()) {
                                            CommonUtils.hideLoading(getSupportFragmentManager());
                                            CommonUtils.showToastNetworkError(UserViewActivity.this);
                                        }
                                    }
                                });
                                request.attachImage("file", bitmap, true).post(true);
                            }
                        }
                    }).show(getSupportFragmentManager(), "photo_select");
                }
            });
        }else{
            mButtonsWrapper.setVisibility(View.VISIBLE);
            mBtnEditCover.setVisibility(View.GONE);
        }

        // FOLLOW
        FollowButtonHelper.setFollowButtonHandler(this, mBtnFollow, mTxtFollower, memIdx, userInfo.getIsFollow(), userInfo.getFollowerCnt(), null);
        // Called last, after every header view and handler is in place.
        init();
        CommonUtils.setLogPageView(this,"/userinfo");

    }
}
