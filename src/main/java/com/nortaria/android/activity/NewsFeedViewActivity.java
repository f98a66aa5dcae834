/*
 * Shows one news feed entry, requested by the feed_id intent extra, above a two-page pager that
 * holds its comments and its likes. onCreate sets up the pager and its adapter, then calls
 * loadFeedInfo. On success, loadFeedInfo inflates a header row chosen by attach_type, fills it,
 * and calls setUI to wire the profile and like buttons. mLikeCnt, mCommentCnt and mIsLiked are
 * shared by the buttons and the adapter's page titles; toggleLike changes them before its request
 * returns and restores them if the request fails. A parse error or a failed info request shows a
 * network error toast and closes the screen.
 */
package com.nortaria.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.FragmentHttpGrid;
import com.nortaria.android.fragment.FragmentNewsfeedComment;
import com.nortaria.android.fragment.base.YoutubeFragment;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.NewsFeedLikeResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.SHViewPager;
import com.nortaria.library.utils.DateUtils;
import com.nortaria.library.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are filled from the info response and then read by the click handlers, the like
 * request and the adapter.
 */
public class NewsFeedViewActivity extends SubActivityBase {
	/**
	 * Taken from the feed_id extra and sent with the info and like requests; it is also passed to
	 * both page fragments.
	 */
	String mFeedId;
	/**
	 * Set from the server's liked field, then by toggleLike and its reply; it is null until the
	 * info request succeeds, and setUI is only reached after that assignment.
	 */
	String mIsLiked;
	/**
	 * Member index of the feed's author, from mem_idx; a profile tap opens it, and toggleLike
	 * compares it with the logged-in user.
	 */
	long mOwnerId;
	/**
	 * Shown on the like-count button and in the second page title.
	 */
	int mLikeCnt;
	/**
	 * Starts from comment_cnt and is then replaced whenever the comment fragment reports a new
	 * total; shown in the first page title.
	 */
	int mCommentCnt;
	/**
	 * Header row inflated by loadFeedInfo in the layout that matches attach_type; setUI and
	 * playYoutube look up child views in it, so it must be set before they run.
	 */
	View mFeedInfoView;
	SHViewPager mViewPager;
	ViewPagerAdapter mAdapter;
	/**
	 * Visible while the info request runs; the pager takes its place when the request returns.
	 */
	LinearLayout mViewLoading;
	/**
	 * mBtnLike toggles the like, while mBtnLIkes shows the count and opens the likes page.
	 */
	Button mBtnLike;
	Button mBtnLIkes;
	/**
	 * Player created by playYoutube; each play makes a new instance.
	 */
	YoutubeFragment mYoutubeFragment;
	
	/**
	 * Read from the init_tab extra, or 0 when the extra is absent.
	 */
	int mInitTab;

	/**
	 * With two pages and an offscreen limit of one, the page beside the current one stays alive.
	 * The header is built later, by loadFeedInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.viewpager);
 		setTitle(R.string.title_newsfeed);
 		
 		mFeedId = getIntent().getStringExtra("feed_id");
 		mInitTab = getIntent().getIntExtra("init_tab", 0);
 		
 		mViewLoading = (LinearLayout) findViewById(R.id.viewLoading);
 		mViewPager = (SHViewPager) findViewById(R.id.viewPager);
 		
 		mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
 		mViewPager.setPagingEnabled(false);
		mViewPager.setOffscreenPageLimit(1);
 		mViewPager.setAdapter(mAdapter);
 		
 		loadFeedInfo();
	}
	
	/**
	 * Shows the loading view in place of the pager and sends a GET for the feed's info with
	 * feed_id. Both callbacks return early when isAlive() is false, so a closed screen is not
	 * touched.
	 */
	private void loadFeedInfo(){
		mViewLoading.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.GONE);
		
		new HttpRequest<JSONObject>(getString(R.string.url_newsfeed_info), JSONObject.class,
				new com.nortaria.android.lib.http.HttpRequest.RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						if(!isAlive()) return;
						
						mViewLoading.setVisibility(View.GONE);
						mViewPager.setVisibility(View.VISIBLE);
						
						try {
							// getJSONObject, getString, getLong and getInt throw JSONException
							// when a key is missing or cannot be converted; control then goes to
							// the catch below, which closes the screen.
							JSONObject data = response.getJSONObject("data");
							
							mOwnerId = data.getLong("mem_idx");
							String date = data.getString("date");
							String name = data.getString("mem_name");
							String photo = data.getString("mem_photo");
							mIsLiked = data.getString("liked");
							mLikeCnt = data.getInt("like_cnt");
							mCommentCnt = data.getInt("comment_cnt");
							final String attach_type = data.getString("attach_type"); 
							String attach_data = data.getString("attach_data"); 
							String comment = data.getString("comment");
							
							// Formatted once here and written to txtLabel2 after the branch chain,
							// whichever layout was chosen.
							String display_date = DateUtils.getDefaultDisplayDateFormat(date);
							
							// attach_type picks the header layout. Each branch inflates its own
							// row and fills only the views that layout has. The views shared by
							// all rows, the date and the profile photo, are filled after the
							// chain.
							if(attach_type.equals("")){
								
								// text only feed
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_text_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
								txtLabel1.setText(name);
								txtLabel3.setText(comment);
								
							}else if(attach_type.equals("photo")){
								
								// attach photo
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_photo_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
								
								ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
								txtLabel1.setText(name);
								txtLabel3.setText(comment);
								
								JSONObject t = new JSONObject(attach_data);
								final String url = t.getString("url");
								// The stored URL names the full image; inserting a suffix before
								// .jpg gives the size variant. For example, a.jpg becomes a_m.jpg
								// here and a_l.jpg on tap. String.replace changes every .jpg in
								// the string, and changes nothing when there is none.
								String photo_url = url.replace(".jpg", "_m.jpg");
								
								ImageLoadController.load(NewsFeedViewActivity.this, photo_url , R.drawable.default_artwork_small , picView2);
								
								picView2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String photo_url = url.replace(".jpg", "_l.jpg");
										CommonUtils.showPhotoView(NewsFeedViewActivity.this, photo_url, true);
									}
								});
								
							}else if(attach_type.equals("youtube")){
								
								// youtube
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_youtube_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
								TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
								
								ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
								ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
								
								// The format string receives the author's name and is rendered
								// through Html.fromHtml, so any markup in the resource styles the
								// line.
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_youtube_title, name)));
								txtLabel3.setText(comment);
								
								// attach_data is itself a JSON string and is parsed separately; it
								// must contain id, photo and title, or the catch below runs.
								JSONObject t = new JSONObject(attach_data);
								final String video_id = t.getString("id");
								String photo_url = t.getString("photo");
								String title = t.getString("title");
								
								ImageLoadController.load(NewsFeedViewActivity.this, photo_url , R.drawable.default_artwork_small , picView2);
								txtTitle.setText(title);
								// The tap hands the captured video id to playYoutube, which swaps
								// the thumbnail for an inline player.
								btnPlay.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										playYoutube(video_id);
									}
								});
								
							}else if(attach_type.equals("comment")){
								
								// music comment
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_music_comment_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
								TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
								TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
								TextView txtLabel4 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel4);
								TextView txtLabel5 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel5);
								
								ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
								ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
								
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_comment_title, name)));
								txtLabel3.setText(comment);
								
								// In this branch the song is read from a nested music object in
								// data, not from attach_data.
								JSONObject music = data.getJSONObject("music");
								final long music_id = music.getLong("music_id");
								String artwork = music.getString("artwork");
								final String title = music.getString("title");
								final String artist = music.getString("artist");
								int music_like_cnt = music.getInt("like_cnt");
								int music_comment_cnt = music.getInt("comment_cnt");
								
								txtTitle.setText(title);
								txtSubtitle.setText(artist);
								txtLabel4.setText(music_like_cnt+"");
								txtLabel5.setText(music_comment_cnt+"");
								
								// The _m suffix is added only to a non-empty URL; an empty one is
								// passed unchanged together with the default artwork resource.
								if(!artwork.equals("")){
									artwork = artwork.replace(".jpg", "_m.jpg");
								}
								ImageLoadController.load(NewsFeedViewActivity.this, artwork , R.drawable.default_artwork_small , picView2);
								
								picView2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										NaviUtils.showMusicInfo(NewsFeedViewActivity.this, music_id, 1);
									}
								});
								btnPlay.setVisibility(View.VISIBLE);
								// Play opens a YouTube search by title and artist instead of
								// playing inline, and the button is made visible explicitly.
								btnPlay.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										NaviUtils.showYoutubeSearch(NewsFeedViewActivity.this, title, artist);
									}
								});
								
							}else if(attach_type.equals("musiclike") || (attach_type.equals("musicfavorite") && data.has("music"))){
								
								// music like / favorite
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_music_like_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
								TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
								TextView txtLabel4 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel4);
								TextView txtLabel5 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel5);
								
								ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
								ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
								
								// Both types share this layout; only the title format string
								// differs.
								if(attach_type.equals("musiclike")){
									txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musiclike_title, name)));
								}else{
									txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musicfavorite_title, name)));
								}
								
								JSONObject music = data.getJSONObject("music");
								final long music_id = music.getLong("music_id");
								String artwork = music.getString("artwork");
								final String title = music.getString("title");
								final String artist = music.getString("artist");
								int music_like_cnt = music.getInt("like_cnt");
								int music_comment_cnt = music.getInt("comment_cnt");
								
								txtTitle.setText(title);
								txtSubtitle.setText(artist);
								txtLabel4.setText(music_like_cnt+"");
								txtLabel5.setText(music_comment_cnt+"");
								
								if(!artwork.equals("")){
									artwork = artwork.replace(".jpg", "_m.jpg");
								}
								ImageLoadController.load(NewsFeedViewActivity.this, artwork , R.drawable.default_artwork_small , picView2);
								
								picView2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// attach_type is final, so this test gives the same answer
										// on every tap: musiclike passes 2 and musicfavorite
										// passes 0.
										if(attach_type.equals("musiclike")){
											NaviUtils.showMusicInfo(NewsFeedViewActivity.this, music_id, 2);
										}else{
											NaviUtils.showMusicInfo(NewsFeedViewActivity.this, music_id, 0);
										}
										
									}
								});
								btnPlay.setVisibility(View.VISIBLE);
								btnPlay.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										NaviUtils.showYoutubeSearch(NewsFeedViewActivity.this, title, artist);
									}
								});
								
							}else if(attach_type.equals("musicfavorite") && !data.has("music")){
								
								// This row shows only the title line, the song title and the
								// artist. It sets no artwork, play button or comment text.
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_user_favorite_light, null);
								
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
								TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
								
								JSONObject t = new JSONObject(attach_data);
								final String title = t.getString("title");
								final String artist = t.getString("artist");
								
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musicfavorite_title, name)));
								txtTitle.setText(title);
								txtSubtitle.setText(artist);
								
							}else if(attach_type.equals("music")){

								// Unlike the two music branches above, this one leaves btnPlay's
								// visibility as the layout sets it.
								mFeedInfoView = View.inflate(NewsFeedViewActivity.this, R.layout.row_newsfeed_user_music_light, null);
								TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
								TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
								TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
								TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
								ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
								ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
								
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_music_title, name)));
								txtLabel3.setText(comment);
								
								JSONObject t = new JSONObject(attach_data);
								String photo_url = t.getString("photo");
								final String title = t.getString("title");
								final String artist = t.getString("artist");
								
								if(!photo_url.equals("")){
									photo_url = photo_url.replace(".jpg", "_m.jpg");
								}
								ImageLoadController.load(NewsFeedViewActivity.this, photo_url , R.drawable.default_artwork_small , picView2);
								txtTitle.setText(title);
								txtSubtitle.setText(artist);
								btnPlay.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										NaviUtils.showYoutubeSearch(NewsFeedViewActivity.this, title, artist);
									}
								});
							}
							
							mFeedInfoView.setPadding(0, 0, 0, 0);
							
							// These views are looked up after the chain for every attach_type, so
							// each header layout must contain txtLabel2 and picView.
							TextView txtLabel2 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel2);
							ImageView picProfile = (ImageView)mFeedInfoView.findViewById(R.id.picView);
							
							txtLabel2.setText(display_date);
							
							// The author's photo is loaded rounded, with the default user photo as
							// the placeholder.
							ImageLoadController.loadRounded(NewsFeedViewActivity.this, photo, CommonUtils.getUserDefaultProfilePhoto(NewsFeedViewActivity.this, true), picProfile);
							// Runs last because it reads views from mFeedInfoView and the like
							// state set above.
							setUI();
							
						} catch (JSONException e) {
							// Any JSONException, including one from parsing attach_data, ends the
							// same way as a failed request. The pager was already made visible
							// before parsing began.
							Toast.makeText(NewsFeedViewActivity.this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
							finish();
						}
						
						
					}
					
					@Override
					public void onFailed() {
						if(!isAlive()) return;
						
						Toast.makeText(NewsFeedViewActivity.this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
						finish();
					}
				}).addParam("feed_id", mFeedId).get();
	}
	
	/**
	 * Wires the header's profile photo and both like buttons; it runs once per successful info
	 * load, after mFeedInfoView, mIsLiked and mLikeCnt are set.
	 */
	private void setUI(){
		ImageView picProfile = (ImageView)mFeedInfoView.findViewById(R.id.picView);
		mBtnLike = (Button)mFeedInfoView.findViewById(R.id.btnLike);
		mBtnLIkes= (Button)mFeedInfoView.findViewById(R.id.btnLikes);
		
		picProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviUtils.showUserInfo(NewsFeedViewActivity.this, mOwnerId);
				
			}
		});
		
		// The like button shows only its icon background, so its text is cleared and its minimum
		// width dropped; updateLikeCnt then sets its size.
		mBtnLike.setText("");
		mBtnLIkes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mBtnLike.setMinWidth(1);
		mBtnLIkes.setMinWidth(1);
		
		// The cast requires the like button's parent in every header layout to be a
		// RelativeLayout; any other parent throws ClassCastException. The margin separates the
		// button from the count.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mBtnLike.getLayoutParams();
		lp.setMargins(0, 0, UIUtils.getPixelSize(this, 5), 0);
		mBtnLike.setLayoutParams(lp);
		
		updateLikeCnt();
		
		mBtnLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// When User.checkLogin returns false, the tap does nothing further here.
				if(User.checkLogin(NewsFeedViewActivity.this)){
					toggleLike();
				}
			}
		});
		
		mBtnLIkes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Switches to page 1, the likes grid built by getItem.
				mViewPager.setCurrentItem(1);
			}
		});
	}
	
	
	/**
	 * Refreshes both buttons and the tab titles from mLikeCnt and mIsLiked. A count of 0 hides the
	 * count button, so unliking the only like (1 to 0) hides it. Any mIsLiked other than "Y" shows
	 * the off icon.
	 */
	private void updateLikeCnt(){
		// the title strip reads the counts again
		mAdapter.notifyDataSetChanged();
		if(mLikeCnt>0){
            mBtnLIkes.setText(mLikeCnt+"");
            mBtnLIkes.setVisibility(View.VISIBLE);
		}else{
			mBtnLIkes.setVisibility(View.GONE);
		}
		
		if(mIsLiked.equals("Y")){
			mBtnLike.setBackgroundResource(R.drawable.ic_action_like_on);
		}else{
			mBtnLike.setBackgroundResource(R.drawable.ic_action_like_off);
		}
		
		mBtnLike.getLayoutParams().width = UIUtils.getPixelSize(this, 32);
		mBtnLike.getLayoutParams().height = UIUtils.getPixelSize(this, 32);
		mBtnLIkes.getLayoutParams().height = UIUtils.getPixelSize(this, 32);
	}
	
	/**
	 * The owner of the feed cannot like it; the tap is ignored with no message. Otherwise the flag
	 * and count are flipped before the request is sent, so the "like" parameter carries the new
	 * state, not the old one, and the button updates without waiting for the server. A failed
	 * request restores the previous state.
	 */
	private void toggleLike(){
		if(mOwnerId==User.getUserIDX()) return;
		
		// Saved so onFailed can put them back. For example, liked with 5 likes becomes N and 4,
		// the request sends like=N, and a failure restores Y and 5.
		final String previousStatus = mIsLiked;
		final int previousCnt = mLikeCnt;
		if(mIsLiked.equals("Y")){
			mIsLiked = "N";
			mLikeCnt--;
		}else{
			mIsLiked = "Y";
			mLikeCnt++;
		}
		
		updateLikeCnt();
		
		new HttpRequest<NewsFeedLikeResponse>(this, R.string.url_newsfeed_like, NewsFeedLikeResponse.class, new HttpRequest.RequestListener<NewsFeedLikeResponse>() {

			@Override
			public void onSuccess(NewsFeedLikeResponse response) {
				if(!isAlive()) return;
				
				// Only result 200 adopts the server's status and total; any other result keeps the
				// optimistic values. This callback does not call updateLikeCnt, so the buttons
				// show the new values at the next refresh.
				if(response.getResult() == 200){
					mIsLiked = response.getNewStatus();
					mLikeCnt = response.getTotalLikes();
				}
			}

			@Override
			public void onFailed() {
				if(!isAlive()) return;
				
				mIsLiked = previousStatus;
				mLikeCnt = previousCnt;
				updateLikeCnt();
				Toast.makeText(NewsFeedViewActivity.this, getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
			}
		})
		.addParam("like", mIsLiked)
		.addParam("owner", mOwnerId)
		.addParam("feed_id", mFeedId)
		.get();
	}
	
	/**
	 * Hides the thumbnail and puts a new player fragment into viewGroupMusic. The transaction is
	 * added to the back stack under a name that includes the video id, so Back pops it. The
	 * thumbnail is not made visible again here.
	 */
	private void playYoutube(final String video_id){
		mFeedInfoView.findViewById(R.id.picView2).setVisibility(View.GONE);
		
		mYoutubeFragment = YoutubeFragment.newInstance(video_id);
		
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.viewGroupMusic, mYoutubeFragment);
		t.addToBackStack("youtube:" + video_id);
		t.commit();
	}
	
	/**
	 * Two fixed pages: page 0 is the comment list with the feed header on top, and page 1 is the
	 * grid of users who liked the feed. Each title appends a live count; with a tab name of Likes
	 * and mLikeCnt 3, the title reads Likes (3).
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter{
        /**
         * Holds the page object for each instantiated position until destroyItem removes it.
         */
        private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();
		/**
		 * Tab names come from a resource array indexed by position, so the array needs at least
		 * two entries.
		 */
		String[] tabs = getResources().getStringArray(R.array.tabs_newsfeed);
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if(position == 0){
				return tabs[position] + " (" + mCommentCnt +")";
			}else{
				return tabs[position] + " (" + mLikeCnt +")";
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when the manager has no fragment for the
			// position yet; later visits reuse that fragment. The header and listener passed here
			// are therefore those current at first creation.
			Fragment fragment;
			if(position == 0){
				FragmentNewsfeedComment c = FragmentNewsfeedComment.newInstance(mFeedId, mOwnerId, new FragmentNewsfeedComment.NewsFeedCommentListener() {
					
					@Override
					public void onTotalCountChanged(int newCnt) {
						// The listener can fire after the screen closes, so the count is only
						// stored while the activity is alive.
						if(!isAlive()) return;
						mCommentCnt = newCnt;
						// the title strip reads the count again
						mAdapter.notifyDataSetChanged();
					}
				});
				
				fragment = c;
				// The comment fragment receives the header to show above its list.
				c.shouldAddHeaderView(mFeedInfoView);
			}else{
				// The list mode selects the request for the feed's likes.
				fragment = FragmentHttpGrid.newInstance(ListAdapter.ListMode.HTTP_NEWSFEED_LIKE_LIST, mFeedId, 3);
			}
		    return fragment;
		}
		
		
		@Override
		public int getCount() {
			// Fixed at 2; getPageTitle and getItem treat any position other than 0 as the likes
			// page.
			return 2;
		}
		
	    @Override
	    public Object instantiateItem(ViewGroup viewGroup, int position) {
	        // super returns the existing fragment for this position or a new one from getItem;
	        // either way it is recorded in the map.
	        Object obj = super.instantiateItem(viewGroup, position);
	        mPageReferenceMap.put(position, obj);
	        return obj;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        mPageReferenceMap.remove(position);
	        super.destroyItem(container, position, object);
	    }

	}
	
}
