/*
 * Shows one newsfeed entry in a full-screen dialog and pages between its comments and its likers.
 * newInstance puts the feed id into the arguments. onActivityCreated reads it and calls
 * loadFeedInfo, which fetches the entry as JSON and stores owner_id, isLiked, like_cnt and
 * comment_cnt in fields. It then builds mFeedInfoView, a header row whose layout depends on the
 * attachment type, and setUI wires the like buttons inside that header. The pager's comment page
 * takes mFeedInfoView as its list header, so the header must exist by the time page 0 is created.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.YoutubeFragment;
import com.nortaria.android.network.NetworkListener;
import com.nortaria.android.network.NewsFeedLike;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.SHViewPager;
import com.nortaria.library.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewsFeedがクリックされた際に表示されるダイヤログウィンドウ
 */
@Deprecated
public class DialogNewsfeedViewer extends DialogFragment {
	
	/**
	 * Loading indicator, shown in place of the pager while the feed request is in flight.
	 */
	LinearLayout viewLoading;
	View mFeedInfoView;
	Button btnLike;
	Button btnLikes;
	SHViewPager mViewPager;
	/**
	 * Built once in onCreate and reattached to each new pager in onCreateView.
	 */
	ViewPagerAdapter mAdapter;
	
	/**
	 * Read from the "feed_id" argument; sent to the feed info request, the like request and both
	 * pages.
	 */
	String feed_id;
	/**
	 * Set only by playYoutube.
	 */
	YoutubeFragment mYoutubeFragment;
	
	/**
	 * Poster's id from "mem_idx". toggleLike compares it with User.getUserIDX() so users cannot
	 * like their own post.
	 */
	long owner_id;
	/**
	 * "Y" means liked; any other value is treated as not liked. Must be non-null before
	 * updateLikeCnt or toggleLike run.
	 */
	String isLiked;
	/**
	 * Feed-level like count, shown on btnLikes and in the second tab title.
	 */
	int like_cnt;
	int comment_cnt;
	/**
	 * Read from the "init_tab" argument in onActivityCreated.
	 */
	int initTab;
	
	/**
	 * Create a new instance of this fragment using the provided parameters.
	 */
	public static DialogNewsfeedViewer newInstance(String feed_id, int initTab) {
		// Arguments go in a Bundle so they survive recreation; the keys must match those read in
		// onActivityCreated.
		DialogNewsfeedViewer fragment = new DialogNewsfeedViewer();
		
		Bundle args = new Bundle();
		args.putString("feed_id", feed_id);
		args.putInt("init_tab", initTab);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame plus a full-screen theme, so the layout fills the window itself.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Shary_DialogFullScreen);
		
		// The child fragment manager nests both pages inside this dialog's fragment instead of the
		// activity.
		mAdapter = new ViewPagerAdapter(getChildFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.viewpager, container, false);
		viewLoading = (LinearLayout)v.findViewById(R.id.viewLoading);
		mViewPager = (SHViewPager)v.findViewById(R.id.viewPager);
		// Swiping is off, so pages change only in code, such as the btnLikes click that selects
		// page 1. A limit of 1 keeps both pages alive.
		mViewPager.setPagingEnabled(false);
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(mAdapter);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CommonUtils.setLogPageView(getActivity(), "/newsfeed/detail");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without arguments there is no feed id, so the dialog is closed.
		Bundle bundle = getArguments();
		if (bundle != null) {
			feed_id = bundle.getString("feed_id");
			initTab = bundle.getInt("init_tab");
		} else {
			dismiss();
		}
		
		// Needs viewLoading and mViewPager, which onCreateView has already set because it runs
		// before onActivityCreated.
		loadFeedInfo();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the creation arguments into the saved state.
		outState.putAll(getArguments());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// No title bar, closes on an outside touch, and uses a transparent window background so
		// only the inflated layout is visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		return dialog;
	}
	
	/**
	 * Hides the pager behind the loading view, then GETs the feed info with feed_id as a
	 * parameter. The callbacks run later, so each first checks that the fragment is still attached
	 * before touching views.
	 */
	private void loadFeedInfo() {
		viewLoading.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.GONE);
		
		JsonHttp feedInfo = new JsonHttp(getActivity(), getString(R.string.url_newsfeed_info), "UTF-8", new JsonHttpHandler() {
			
			@Override
			public void onSuccess(final JSONObject root) {
				// A response can arrive after the dialog is gone; views and getActivity() are used
				// only while added.
				if (isAdded()) {
					viewLoading.setVisibility(View.GONE);
					mViewPager.setVisibility(View.VISIBLE);
					
					try {
						
						// Any missing key throws JSONException, which ends in the catch block
						// below: a toast, then dismiss.
						JSONObject data = root.getJSONObject("data");
						
						// owner_idを保存しておく
						owner_id = data.getLong("mem_idx");
						
						String date = data.getString("date");
						String name = data.getString("mem_name");
						String photo = data.getString("mem_photo");
						isLiked = data.getString("liked");
						like_cnt = data.getInt("like_cnt");
						comment_cnt = data.getInt("comment_cnt");
						final String attach_type = data.getString("attach_type");
						String attach_data = data.getString("attach_data");
						String comment = data.getString("comment");

						// UI
						String displayDate = DateUtils.getDefaultDisplayDateFormat(date);
						
						// An empty attach_type means a plain text post: only the name and comment
						// are shown.
						if (attach_type.equals("")) {
							
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_text_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
							txtLabel1.setText(name);
							txtLabel3.setText(comment);
							
						} else if (attach_type.equals("photo")) {
							
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_photo_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
							ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
							
							txtLabel1.setText(name);
							txtLabel3.setText(comment);
							
							// attach_data is a JSON string nested inside the response and is
							// parsed separately.
							JSONObject attach = new JSONObject(attach_data);
							final String url = attach.getString("url");
							// The thumbnail uses a size suffix before the extension, e.g.
							// ".../p.jpg" becomes ".../p_m.jpg" here and ".../p_l.jpg" on click. A
							// URL without ".jpg" is used unchanged.
							String photo_url = url.replace(".jpg", "_m.jpg");
							
							ImageLoadController.load(getActivity(), photo_url, R.drawable.default_artwork_small, picView2);
							picView2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									String photo_url = url.replace(".jpg", "_l.jpg");
									CommonUtils.showPhotoView(getActivity(), photo_url, true);
								}
							});
							
						} else if (attach_type.equals("youtube")) {
							
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_youtube_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
							TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
							ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
							ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
							
							// The name is put into a format string resource and rendered as HTML.
							txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_youtube_title, name)));
							txtLabel3.setText(comment);
							
							JSONObject attach = new JSONObject(attach_data);
							final String video_id = attach.getString("id");
							String photo_url = attach.getString("photo");
							String title = attach.getString("title");
							
							ImageLoadController.load(getActivity(), photo_url, R.drawable.default_artwork_small, picView2);
							txtTitle.setText(title);
							
							btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Swaps the thumbnail for an embedded player inside the
									// header.
									playYoutube(video_id);
								}
							});
							
						} else if (attach_type.equals("comment")) {
							
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_music_comment_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
							TextView title = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
							TextView artist = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
							TextView txtLabel4 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel4);
							TextView txtLabel5 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel5);
							ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
							ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
							
							txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_comment_title, name)));
							txtLabel3.setText(comment);
							
							// For this type the song comes from the "music" object in data, not
							// from attach_data.
							JSONObject music = data.getJSONObject("music");
							final long music_id = music.getLong("music_id");
							String photo_url = music.getString("artwork");
							final String title_text = music.getString("title");
							final String artist_text = music.getString("artist");
							// These locals shadow the fields, so the song's own counts go into the
							// row and the feed's like_cnt and comment_cnt stay unchanged.
							int like_cnt = music.getInt("like_cnt");
							int comment_cnt = music.getInt("comment_cnt");
							
							title.setText(title_text);
							artist.setText(artist_text);
							txtLabel4.setText(like_cnt + "");
							txtLabel5.setText(comment_cnt + "");
							
							// Only a non-empty artwork URL gets the _m suffix;
							// default_artwork_small is the placeholder resource.
							if (!photo_url.equals("")) {
								photo_url = photo_url.replace(".jpg", "_m.jpg");
							}
							ImageLoadController.load(getActivity(), photo_url, R.drawable.default_artwork_small, picView2);
							picView2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									NaviUtils.showMusicInfo(getActivity(), music_id, 1);
								}
							});
							
							btnPlay.setVisibility(View.VISIBLE);
							btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens a YouTube search built from the song title and artist.
									NaviUtils.showYoutubeSearch(getActivity(), title_text, artist_text);
								}
							});
							
						} else if (
								attach_type.equals("musiclike") 
								|| (attach_type.equals("musicfavorite") && data.has("music"))) {
							
							// Taken for "musiclike", and for "musicfavorite" only when data has a
							// "music" object. A favorite without one falls to the next branch.
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_music_like_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView title = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
							TextView artist = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
							TextView txtLabel4 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel4);
							TextView txtLabel5 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel5);
							ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
							ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
							
							// Only the header text and the info target differ between the two
							// types sharing this layout.
							if (attach_type.equals("musiclike")) {
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musiclike_title, name)));
							} else {
								txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musicfavorite_title, name)));
							}
							
							JSONObject music = data.getJSONObject("music");
							final long music_id = music.getLong("music_id");
							String photo_url = music.getString("artwork");
							final String title_text = music.getString("title");
							final String artist_text = music.getString("artist");
							int like_cnt = music.getInt("like_cnt");
							int comment_cnt = music.getInt("comment_cnt");
							
							title.setText(title_text);
							artist.setText(artist_text);
							txtLabel4.setText(like_cnt + "");
							txtLabel5.setText(comment_cnt + "");
							
							if (!photo_url.equals("")) {
								photo_url = photo_url.replace(".jpg", "_m.jpg");
							}
							ImageLoadController.load(getActivity(), photo_url, R.drawable.default_artwork_small, picView2);
							picView2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (attach_type.equals("musiclike")) {
										NaviUtils.showMusicInfo(getActivity(), music_id, 2);
									} else {
										NaviUtils.showMusicInfo(getActivity(), music_id, 0);
									}
								}
							});
							
							btnPlay.setVisibility(View.VISIBLE);
							btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									NaviUtils.showYoutubeSearch(getActivity(), title_text, artist_text);
								}
							});
							
						} else if (
								attach_type.equals("musicfavorite") 
								&& !data.has("music")) {
							
							// A favorite without a music object shows just title and artist from
							// attach_data, with no image or play button.
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_user_favorite_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
							TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
							
							JSONObject attach = new JSONObject(attach_data);
							String title = attach.getString("title");
							String artist = attach.getString("artist");
							
							txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_musicfavorite_title, name)));
							txtTitle.setText(title);
							txtSubtitle.setText(artist);
							
						} else if (attach_type.equals("music")) {
							// A user's own music post: photo, title and artist come from
							// attach_data, and play searches YouTube.
							mFeedInfoView = View.inflate(getActivity(), R.layout.row_newsfeed_user_music_light, null);
							TextView txtLabel1 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel1);
							TextView txtLabel3 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel3);
							TextView txtTitle = (TextView)mFeedInfoView.findViewById(R.id.txtTitle);
							TextView txtSubtitle = (TextView)mFeedInfoView.findViewById(R.id.txtSubtitle);
							ImageView picView2 = (ImageView)mFeedInfoView.findViewById(R.id.picView2);
							ImageButton btnPlay = (ImageButton)mFeedInfoView.findViewById(R.id.btnPlay);
							
							txtLabel1.setText(Html.fromHtml(getString(R.string.format_newsfeed_music_title, name)));
							txtLabel3.setText(comment);
							
							JSONObject attach = new JSONObject(attach_data);
							String photo_url = attach.getString("photo");
							final String title = attach.getString("title");
							final String artist = attach.getString("artist");
							
							if (!photo_url.equals("")) {
								photo_url = photo_url.replace(".jpg", "_m.jpg");
							}
							
							ImageLoadController.load(getActivity(), photo_url, R.drawable.default_artwork_small, picView2);
							txtTitle.setText(title);
							txtSubtitle.setText(artist);
							
							btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									NaviUtils.showYoutubeSearch(getActivity(), title, artist);
								}
							});
						}
						
						// 共通処理
						mFeedInfoView.setPadding(0, 0, 0, 0);
						
						// Every row layout above is expected to contain these ids, plus btnLike
						// and btnLikes used by setUI.
						TextView txtLabel2 = (TextView)mFeedInfoView.findViewById(R.id.txtLabel2);
						ImageView picProfile = (ImageView)mFeedInfoView.findViewById(R.id.picView);
						
						txtLabel2.setText(displayDate);
						
						// Rounded profile photo, with the default profile image as the fallback.
						ImageLoadController.loadRounded(getActivity(), photo, CommonUtils.getUserDefaultProfilePhoto(getActivity(), true), picProfile);
						
						// FeedInfoViewが生成された後に、Viewのパラメータを設定する。
						setUI();
						
						
					} catch (JSONException e) {
						// Malformed data ends the dialog with a network error toast.
						Toast.makeText(getActivity(), R.string.msg_network_error, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
						dismiss();
					}
				}
			}
			
			@Override
			public void onFailure(String response) {
				// When still added, show the error and dismiss. When detached but still held by a
				// manager, dismissAllowingStateLoss is used, since a plain dismiss commits a
				// transaction that throws once state is saved.
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.msg_network_error, Toast.LENGTH_SHORT).show();
					dismiss();
				} else if (getFragmentManager() != null) {
					dismissAllowingStateLoss();
				}
			}
			
		});
		// The request is sent only after its parameter is added.
		feedInfo.addParam("feed_id", feed_id);
		feedInfo.get();
		
	}
	
	/**
	 * Turns the header row's like controls into a 32dp icon plus a count. The cast needs btnLike
	 * to sit in a RelativeLayout in every row layout, and the 5dp right margin separates the icon
	 * from the count.
	 */
	private void setUI() {

		btnLike = (Button)mFeedInfoView.findViewById(R.id.btnLike);
		btnLikes = (Button)mFeedInfoView.findViewById(R.id.btnLikes);
		
		btnLike.setText("");
		btnLikes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btnLike.setMinWidth(1);
		btnLikes.setMinWidth(1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btnLike.getLayoutParams();
		lp.setMargins(0, 0, UIUtils.getPixelSize(getActivity(), 5), 0);
		btnLike.setLayoutParams(lp);
		
		updateLikeCnt();
		
		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleLike();
			}
		});
		
		btnLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Jumps to the likers page, one of the only ways to reach it since swiping is off.
				mViewPager.setCurrentItem(1);
			}
		});
		
	}
	
	/**
	 * Redraws both buttons from isLiked and like_cnt. With like_cnt 0 the count button is hidden;
	 * with 3 it reads "3". Sizes are set on each call.
	 */
	private void updateLikeCnt() {
		if (like_cnt > 0) {
			btnLikes.setText(like_cnt + "");
			btnLikes.setVisibility(View.VISIBLE);
		} else {
			btnLikes.setVisibility(View.GONE);
		}
		
		if (isLiked.equals("Y")) {
			btnLike.setBackgroundResource(R.drawable.ic_action_like_on);
		} else {
			btnLike.setBackgroundResource(R.drawable.ic_action_like_off);
		}
		
		btnLike.getLayoutParams().width = UIUtils.getPixelSize(getActivity(), 32);
		btnLike.getLayoutParams().height = UIUtils.getPixelSize(getActivity(), 32);
		btnLikes.getLayoutParams().height = UIUtils.getPixelSize(getActivity(), 32);
	}
	
	/**
	 * Posts by the current user are ignored. Otherwise the state is flipped locally and redrawn at
	 * once, before the server answers. Example: "N" with 4 likes becomes "Y" with 5.
	 */
	private void toggleLike() {
		
		if (owner_id == User.getUserIDX()) {
			return;
		}
		
		if (isLiked.equals("Y")) {
			isLiked = "N";
			like_cnt--;
		} else {
			isLiked = "Y";
			like_cnt++;
		}
		
		updateLikeCnt();
		
		// いいね処理
		NewsFeedLike favor = new NewsFeedLike(getActivity(), feed_id, owner_id, isLiked);
		// Sends the already-flipped isLiked value as the requested new state, along with the feed
		// and owner ids.
		favor.send(new NetworkListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// The reply can arrive after the dialog closes; nothing is touched unless still
				// attached.
				if (isAdded() && getActivity() != null) {
					try {
						
						// 処理結果を解析
						int result = json.getInt("result");
						// Only result 200 replaces the local state with the server's "newstatus"
						// and "likes"; other codes leave the local values in place.
						if (result == 200) {
							String newStatus = json.getString("newstatus");
							int likes = json.getInt("likes");
							
							isLiked = newStatus;
							like_cnt = likes;
						}
						
					} catch (JSONException e) {
						Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailed() {
				// On failure only a toast is shown; the locally flipped state and count stay as
				// they are.
				if (isAdded() && getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Hides the thumbnail and puts a YoutubeFragment into the header's viewGroupMusic container.
	 * It is called only from the youtube layout's play button, which has that container. Adding to
	 * the back stack lets Back remove the player.
	 */
	private void playYoutube(String video_id) {
		
		mFeedInfoView.findViewById(R.id.picView2).setVisibility(View.GONE);
		
		mYoutubeFragment = YoutubeFragment.newInstance(video_id);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.viewGroupMusic, mYoutubeFragment);
		
		transaction.addToBackStack("youtube");
		transaction.commit();
		
	}
	
	/**
	 * Two fixed pages: 0 is the comment list carrying the header row, 1 is the likers grid.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Position-to-page lookup, filled in instantiateItem and cleared in destroyItem.
		 */
		private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();
		/**
		 * Loaded when the adapter is built in onCreate; the array needs at least two entries, for
		 * indexes 0 and 1.
		 */
		String[] tabs = getResources().getStringArray(R.array.tabs_newsfeed);
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			
			if (position == 0) {
				// Titles carry the current counts, e.g. comment_cnt 7 gives tabs[0] + " (7)".
				return tabs[position] + " (" + comment_cnt + ")";
			} else {
				return tabs[position] + " (" + like_cnt + ")";
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			
			if (position == 0) {
				// The listener keeps comment_cnt in step with the comment page's total, but only
				// while this dialog is added.
				FragmentNewsfeedComment edit = FragmentNewsfeedComment.newInstance(feed_id, owner_id, new FragmentNewsfeedComment.NewsFeedCommentListener() {
					@Override
					public void onTotalCountChanged(int newCnt) {
						if (isAdded()) {
							comment_cnt = newCnt;
						}
					}
				});
				// The feed header built in loadFeedInfo becomes the top of the comment list.
				edit.shouldAddHeaderView(mFeedInfoView);
				return edit;
			} else {
				return FragmentHttpGrid.newInstance(ListAdapter.ListMode.HTTP_NEWSFEED_LIKE_LIST, feed_id, 3);
			}
		}
		
		@Override
		public int getCount() {
			// Must match the two branches of getItem.
			return 2;
		}
		
		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			// super returns the page already held by the fragment manager, or calls getItem to
			// make one; either way it is recorded by position.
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
