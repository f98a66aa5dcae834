/*
 * Binds newsfeed rows in a list of JSON items and handles actions on them. getItemViewType sorts
 * each item into one of eight row types by its "attach_type" and, for favorites, by whether it has
 * a "music" object. getLayoutResource picks a light layout for that type in USER_NEWSFEED mode and
 * a dark one in any other mode. display then fills the row's views for that type and wires the
 * shared controls: like, comment count, a delete button shown only for the user's own posts, and a
 * request button for shared music. Like changes are written back into the adapter's JSONObject.
 * Deletion removes the item only after the server returns the expected result code.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.helper.NewsFeedLikeHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellNewsFeed extends AbsCellWriter {

	/**
	 * Kept alongside the copies passed to super so the click listeners created in display can
	 * reach them.
	 */
	Context context;
	ListAdapter adapter;

	/**
	 * getViewTypeCount reports VIEW_TYPE_COUNT, so these values must stay in the range 0 to 7;
	 * adding a type means raising VIEW_TYPE_COUNT as well.
	 */
	private static final int VIEW_TYPE_YOUTUBE 			= 0;
	private static final int VIEW_TYPE_PHOTO 			= 1;
	private static final int VIEW_TYPE_USER_MUSIC 		= 2;
	private static final int VIEW_TYPE_USER_FAVORITE 	= 3;
	private static final int VIEW_TYPE_MUSIC_FAVORITE 	= 4;
	private static final int VIEW_TYPE_MUSIC_LIKE		= 5;
	private static final int VIEW_TYPE_MUSIC_COMMENT 	= 6;
	private static final int VIEW_TYPE_TEXT 			= 7;

	private static final int VIEW_TYPE_COUNT 			= 8;

	public CellNewsFeed(Context context, ListAdapter adapter) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public void display(AdapterView<?> parent, int position, View convertView) {

		// The recycled row view must carry its ListCellWrapper as its tag, otherwise this cast
		// fails.
		final ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();

		JSONObject json = adapter.getItem(position);

		// Each key read below is required, because getLong, getString and getInt throw when a key
		// is absent. The first missing key jumps to the catch at the end, so views bound after
		// that point are skipped.
		try {
			final long mem_idx = json.getLong("mem_idx");
			final String mem_name = json.getString("mem_name");
			final String mem_photo = json.getString("mem_photo");
			final String feed_id = json.getString("feed_id");
			final String attach_data = json.getString("attach_data");
			final String comment = json.getString("comment");
			final String regdate = json.getString("regdate");
			final String likeStatus = json.getString("liked");
			final int like_cnt = json.getInt("like_cnt");
			final int comment_cnt = json.getInt("comment_cnt");

			final Button btnLike = (Button)convertView.findViewById(R.id.btnLike);
			final Button btnLikes = (Button)convertView.findViewById(R.id.btnLikes);
			final Button btnDelete = (Button)convertView.findViewById(R.id.btnDelete);
			final Button btnCommentCnt = (Button)convertView.findViewById(R.id.btnCommentCnt);
			final Button btnRequest = (Button)convertView.findViewById(R.id.btnRequest);
			final Button btnYoutube = (Button)convertView.findViewById(R.id.btnYoutube);

			final String display_date = DateUtils.getDefaultDisplayDateFormat(regdate);
			wrapper.getLabelView2().setText(display_date);


			// An empty photo string loads the default rounded profile picture instead of a URL.
			if(!mem_photo.equals(""))
				ImageLoadController.loadRounded(context, mem_photo, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
			else
				ImageLoadController.loadRounded(context, CommonUtils.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());

			// The avatar is linked to the poster's profile only in HTTP_NEWSFEED mode, and no
			// listener is attached here in other modes.
			if(adapter.getMode() == ListAdapter.ListMode.HTTP_NEWSFEED) {
				wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NaviUtils.showUserInfo(context, mem_idx);
					}

				});
			}

			// The type is worked out once here and captured by the click listeners below.
			final int view_type = getItemViewType(position);

			if(view_type == VIEW_TYPE_TEXT) {
				wrapper.getLabelView1().setText(mem_name);
				wrapper.getLabelView3().setText(comment);
			}
			else if(view_type == VIEW_TYPE_YOUTUBE) {
				// attach_data is itself a JSON string and is parsed separately for each type that
				// needs it. For YouTube rows it must contain "id", "photo" and "title".
				JSONObject attach = new JSONObject(attach_data);
				final String video_id = attach.getString("id");
				String photo_url = attach.getString("photo");
				final String title = attach.getString("title");

				// The format string is rendered through Html.fromHtml, so markup in the resource
				// around the member name is styled.
				wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_youtube_title, mem_name)));
				wrapper.getLabelView3().setText(comment);
				ImageLoadController.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());
				wrapper.getTitleView().setText(title);


				wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NaviUtils.showYoutubePlayer(adapter.getContext(), video_id);
					}

				});

			}
			else if(view_type == VIEW_TYPE_MUSIC_COMMENT) {
				// Comment, like and favorite rows read their track from the nested "music" object,
				// not from attach_data.
				JSONObject music = json.getJSONObject("music");
				final long music_id = music.getLong("music_id");
				String artwork = music.getString("artwork");
				final String title = music.getString("title");
				final String artist = music.getString("artist");
				final int music_like_cnt = music.getInt("like_cnt");
				final int music_comment_cnt = music.getInt("comment_cnt");

				wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_comment_title, mem_name)));
				wrapper.getLabelView3().setText(comment);
				wrapper.getTitleView().setText(title);
				wrapper.getSubTitleView().setText(artist);
				// The counts are concatenated to a String because TextView.setText(int) would
				// treat a bare int as a resource id.
				wrapper.getLabelView4().setText("" + music_like_cnt);
				wrapper.getLabelView5().setText("" + music_comment_cnt);

				if(!artwork.equals("")) {
					// Every ".jpg" in the URL gets the "_m" suffix, so "x/a.jpg" becomes
					// "x/a_m.jpg". An empty artwork string falls back to the bundled default
					// image.
					artwork = artwork.replace(".jpg", "_m.jpg");
					ImageLoadController.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView2());
				}
				else
					ImageLoadController.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());

				wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NaviUtils.showMusicInfo(context, music_id, 1);
					}
				});

				// The play button is made visible explicitly, and it searches YouTube for the
				// title and artist because no video id is known here.
				wrapper.getPlayButton().setVisibility(View.VISIBLE);
				wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NaviUtils.showYoutubeSearch(context, title, artist);
					}

				});
			}
			else if(view_type == VIEW_TYPE_MUSIC_LIKE || view_type == VIEW_TYPE_MUSIC_FAVORITE) {

				// This repeats the getItemViewType lookup and yields the same value as view_type.
				if(getItemViewType(position) == VIEW_TYPE_MUSIC_LIKE)
					wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musiclike_title, mem_name)));
				else
					wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musicfavorite_title, mem_name)));

				JSONObject music = json.getJSONObject("music");
				final long music_id = music.getLong("music_id");
				String artwork = music.getString("artwork");
				final String title = music.getString("title");
				final String artist = music.getString("artist");
				final int music_like_cnt = music.getInt("like_cnt");
				final int music_comment_cnt = music.getInt("comment_cnt");

				wrapper.getTitleView().setText(title);
				wrapper.getSubTitleView().setText(artist);
				wrapper.getLabelView4().setText("" + music_like_cnt);
				wrapper.getLabelView5().setText("" + music_comment_cnt);

				if(!artwork.equals("")) {
					artwork = artwork.replace(".jpg", "_m.jpg");
					ImageLoadController.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView2());
				}
				else
					ImageLoadController.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());

				wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// view_type picks the final argument to showMusicInfo: 2 for likes and 0
						// for favorites, while comment rows pass 1.
						if(view_type == VIEW_TYPE_MUSIC_LIKE)
							NaviUtils.showMusicInfo(context, music_id, 2);
						else
							NaviUtils.showMusicInfo(context, music_id, 0);
					}
				});

				wrapper.getPlayButton().setVisibility(View.VISIBLE);
				wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NaviUtils.showYoutubeSearch(context, title, artist);
					}

				});
			}
			else if(view_type == VIEW_TYPE_PHOTO) {
				wrapper.getLabelView1().setText(mem_name);
				wrapper.getLabelView3().setText(comment);

				// For a url of "p/1.jpg", the row shows "p/1_m.jpg" and a tap opens "p/1_l.jpg".
				JSONObject attach = new JSONObject(attach_data);
				final String url = attach.getString("url");
				String photo_url = url.replace(".jpg", "_m.jpg");
				ImageLoadController.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());

				wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String photo_url = url.replace(".jpg", "_l.jpg");
						CommonUtils.showPhotoView(context, photo_url, true);
					}
				});

			}
			else if(view_type == VIEW_TYPE_USER_FAVORITE) {
				// A favorite with no "music" object takes its title and artist from attach_data,
				// and no artwork is loaded for it.
				JSONObject attach = new JSONObject(attach_data);
				final String title = attach.getString("title");
				final String artist = attach.getString("artist");

				wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musicfavorite_title, mem_name)));
				wrapper.getTitleView().setText(title);
				wrapper.getSubTitleView().setText(artist);
			}

			else if(view_type == VIEW_TYPE_USER_MUSIC) {

				JSONObject attach = new JSONObject(attach_data);

				// An empty "photo" loads the bundled default artwork.
				String photo_url = attach.getString("photo");
				final String title = attach.getString("title");
				final String artist = attach.getString("artist");

				wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_music_title, mem_name)));
				wrapper.getLabelView3().setText(comment);
				if(!photo_url.equals(""))
					ImageLoadController.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());
				else
					ImageLoadController.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());

				wrapper.getTitleView().setText(title);
				wrapper.getSubTitleView().setText(artist);

				wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NaviUtils.showYoutubeSearch(context, title, artist);
					}

				});
			}

			// A helper already held in the like button's tag is reused. Otherwise one is built for
			// this item.
			NewsFeedLikeHelper likeHelper = null;
			if(btnLike.getTag() == null)
				likeHelper = new NewsFeedLikeHelper(context, mem_idx, btnLike, btnLikes, feed_id, likeStatus, like_cnt, null);
			else
				likeHelper = (NewsFeedLikeHelper)btnLike.getTag();

			// The handler is re-bound on every display, so a reused row acts on the current item's
			// feed_id, status and count. The listener writes the new status and count into this
			// item's JSONObject, so redisplaying it later shows the changed state.
			likeHelper.updateHandler(context, mem_idx, feed_id, likeStatus, like_cnt, new NewsFeedLikeHelper.LikeListener() {

				@Override
				public void onStatusChanged(String newStatus, int newCnt) {

					try {
						json.put("like_cnt", newCnt);
						json.put("liked", newStatus);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			});


			// A count of 0 or less shows the plain comment label, 1 uses the singular format and 2
			// or more uses the plural format.
			if(comment_cnt > 1)
				btnCommentCnt.setText(adapter.getContext().getString(R.string.format_comments_plural, comment_cnt));
			else if(comment_cnt == 1)
				btnCommentCnt.setText(adapter.getContext().getString(R.string.format_comments_singular, comment_cnt));
			else
				btnCommentCnt.setText(adapter.getContext().getString(R.string.button_comment));

			btnCommentCnt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The final argument is 0 here, while CellNotification passes 1 for like and
					// new-post notifications.
					NaviUtils.showNewsFeedViewer(context, feed_id, 0);
				}

			});

			// Visibility is set in both branches because rows are reused. The delete button
			// appears only when the post's mem_idx equals the signed-in user's.
			if(mem_idx == User.getUserIDX()) {
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener passes the item's JSONObject so that deleteFeed can remove
						// that exact object from the adapter.
						deleteFeed(adapter, json, feed_id);
					}

				});
			} else {
				btnDelete.setVisibility(View.GONE);
			}



			// Shared-music rows carry a local track id: user-music posts store it as "id", and
			// both favorite types store it as "local_id". These keys must exist even for
			// MUSIC_FAVORITE, which otherwise reads its data from "music".
			if(view_type == VIEW_TYPE_MUSIC_FAVORITE || view_type == VIEW_TYPE_USER_FAVORITE || view_type == VIEW_TYPE_USER_MUSIC) {
				JSONObject attach = new JSONObject(attach_data);
				final long local_music_id;
				final String title;
				final String artist;
				if(view_type == VIEW_TYPE_USER_MUSIC) {
					local_music_id = attach.getLong("id");
					title = attach.getString("title");
					artist = attach.getString("artist");
				} else {
					local_music_id = attach.getLong("local_id");
					title = attach.getString("title");
					artist = attach.getString("artist");
				}

				// Requesting a track is offered only on other members' posts.
				if(mem_idx != User.getUserIDX()) {
					btnRequest.setVisibility(View.VISIBLE);
					btnRequest.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MusicShareHelper.newInstance(context).request(mem_idx, mem_name, local_music_id, title, artist, true);
						}

					});
				} else
					btnRequest.setVisibility(View.GONE);
			}

			// Only favorites without a "music" object get the separate YouTube search button.
			if(view_type == VIEW_TYPE_USER_FAVORITE) {
				JSONObject attach = new JSONObject(attach_data);
				final String title = attach.getString("title");
				final String artist = attach.getString("artist");

				btnYoutube.setVisibility(View.VISIBLE);
				btnYoutube.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NaviUtils.showYoutubeSearch(context, title, artist);
					}

				});
			}



		} catch (JSONException e) {
			// Any missing or mistyped key ends binding for this row, and the error is only
			// printed.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(AdapterView<?> parent, View v, int position) {

		return false;
	}

	/**
	 * Rows report themselves not clickable, so taps are handled only by the buttons and images
	 * wired in display.
	 */
	@Override
	public boolean isClickable(int position) {
		return false;
	}

	@Override
	public void onClick(AdapterView<?> parent, View v, int position) {

	}

	@Override
	public void clear() {

	}

	@Override
	public void refreshSection() {

	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public void clearSection() {

	}

	@Override
	public int getLayoutResource(int position) {
		// Every case in both switches, including default, overwrites this initial value.
		int nLayout = R.layout.row_newsfeed_music_like_light;
		// The light layouts are used only in USER_NEWSFEED mode, and every other mode gets the
		// dark ones.
		if(adapter.getMode() == ListAdapter.ListMode.USER_NEWSFEED) {
			switch(getItemViewType(position)) {
				case VIEW_TYPE_YOUTUBE:
					nLayout = R.layout.row_newsfeed_youtube_light;
					break;
				case VIEW_TYPE_PHOTO:
					nLayout = R.layout.row_newsfeed_photo_light;
					break;
				case VIEW_TYPE_USER_MUSIC:
					nLayout = R.layout.row_newsfeed_user_music_light;
					break;
				case VIEW_TYPE_USER_FAVORITE:
					nLayout = R.layout.row_newsfeed_user_favorite_light;
					break;
				case VIEW_TYPE_MUSIC_LIKE:
				case VIEW_TYPE_MUSIC_FAVORITE:
					nLayout = R.layout.row_newsfeed_music_like_light;
					break;
				case VIEW_TYPE_MUSIC_COMMENT:
					nLayout = R.layout.row_newsfeed_music_comment_light;
					break;

				case VIEW_TYPE_TEXT:
				default:
					nLayout = R.layout.row_newsfeed_text_light;
					break;
			}
		} else {
			switch(getItemViewType(position)) {
				case VIEW_TYPE_YOUTUBE:
					nLayout = R.layout.row_newsfeed_youtube_dark;
					break;
				case VIEW_TYPE_PHOTO:
					nLayout = R.layout.row_newsfeed_photo_dark;
					break;
				case VIEW_TYPE_USER_MUSIC:
					nLayout = R.layout.row_newsfeed_user_music_dark;
					break;
				case VIEW_TYPE_USER_FAVORITE:
					nLayout = R.layout.row_newsfeed_user_favorite_dark;
					break;
				case VIEW_TYPE_MUSIC_FAVORITE:
					nLayout = R.layout.row_newsfeed_music_like_dark;
					break;
				case VIEW_TYPE_MUSIC_LIKE:
					nLayout = R.layout.row_newsfeed_music_like_dark;
					break;
				case VIEW_TYPE_MUSIC_COMMENT:
					nLayout = R.layout.row_newsfeed_music_comment_dark;
					break;
				case VIEW_TYPE_TEXT:
				default:
					nLayout = R.layout.row_newsfeed_text_dark;
					break;
			}
		}
		return nLayout;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {

		// An empty "attach_type", an unknown value or a missing key all leave the result as
		// VIEW_TYPE_TEXT. For example, "musicfavorite" with a "music" key gives 4, and without one
		// it gives 3.
		JSONObject json = adapter.getItem(position);
		int viewType = VIEW_TYPE_TEXT;

		try {
			String attach_type = json.getString("attach_type");

			if(!attach_type.equals("")) {
				if(attach_type.equals("comment"))
					viewType = VIEW_TYPE_MUSIC_COMMENT;
				else if(attach_type.equals("musiclike"))
					viewType = VIEW_TYPE_MUSIC_LIKE;
				else if(attach_type.equals("musicfavorite") && json.has("music"))
					viewType = VIEW_TYPE_MUSIC_FAVORITE;
				else if(attach_type.equals("musicfavorite") && json.has("music") == false)
					viewType = VIEW_TYPE_USER_FAVORITE;
				else if(attach_type.equals("photo"))
					viewType = VIEW_TYPE_PHOTO;
				else if(attach_type.equals("youtube"))
					viewType = VIEW_TYPE_YOUTUBE;
				else if(attach_type.equals("music"))
					viewType = VIEW_TYPE_USER_MUSIC;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return viewType;
	}

	private void deleteFeed(final ListAdapter adapter, final JSONObject json, final String feed_id) {
		// The adapter's context is cast to FragmentActivity below for the loading dialog, so it
		// must be one.
		final Context context = adapter.getContext();

		// Nothing happens unless the user confirms. A confirmation shows a blocking loading
		// dialog, then starts the request with the feed_id parameter through get().
		CommonUtils.showConfirmDialog(context, context.getString(R.string.dialog_title_confirm), context.getString(R.string.dialog_message_delete_newsfeed), new CommonUtils.ConfirmDialogResultListener() {
			public void onClick(boolean result) {
				if(result) {
					CommonUtils.showLoading(((FragmentActivity) context).getSupportFragmentManager(), "", false);
					new JsonHttp(context, context.getString(R.string.url_newsfeed_del), "utf-8", new JsonHttpHandler() {
						public void onSuccess(JSONObject root) {
							CommonUtils.hideLoading(((FragmentActivity) context).getSupportFragmentManager());
							try {
								int result = root.getInt("result");
								// The item is removed and the list refreshed only when "result"
								// equals the configured delete code. Any other code leaves the
								// item in place with no message.
								if(result == context.getResources().getInteger(R.integer.result_code_newsfeed_del)) {
									adapter.remove(json);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						public void onFailure(String response) {
							// Both callbacks hide the loading dialog. Only the failure path shows
							// a network-error toast.
							CommonUtils.hideLoading(((FragmentActivity) context).getSupportFragmentManager());
							Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
						}
					}).addParam("feed_id", feed_id).get();
				}
			}
		});
	}
}
