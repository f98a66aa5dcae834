/*
 * Binds chat messages, held as JSONObjects in a ListAdapter, to row views and inserts date header
 * rows between messages of different days. refreshSection first removes old headers through
 * clearSection, then reinserts one header per date and records its position in sectionHeader.
 * getItemViewType, getLayoutResource and display all read those positions, so refreshSection must
 * run again after the adapter's contents change. display picks the styling by message type and
 * sender, then shows at most one content container per row.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.chat.ChatStreamHandler;
import com.nortaria.android.common.Const;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.member.User;
import com.nortaria.android.models.ChatRoom;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CellChat extends AbsCellWriter{
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_DATE = 1;

	/**
	 * Static, so one set of widths, computed on the first message row displayed, is shared by
	 * every CellChat.
	 */
	public static int profile_photo_size = 0;
	public static int max_message_view_width = 0;
	public static int max_notice_view_width = 0;

	Context context;
	ListAdapter adapter;
	ChatRoom mChatRoom;

	ChatStreamHandler chatStreamhandler;
	/**
	 * Adapter positions that hold a date header row; the TreeSet keeps each position once.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	public CellChat(Context context, ListAdapter adapter, ChatRoom chatroom) {
		super(context, adapter);
		this.context = context;
		this.adapter = adapter;
		this.mChatRoom = chatroom;
		this.chatStreamhandler = new ChatStreamHandler(context, chatroom);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public boolean isClickable(int position) {
		return true;
	}

	@Override
	public int getLayoutResource(int position) {

		if (getItemViewType(position) == TYPE_ITEM){
			return R.layout.row_chat;
		} else {
			return R.layout.row_chat_date;
		}
	}

	@Override
	public void display(AdapterView<?> l, final int position, View convertView) {

		// The row view must carry its ListCellWrapper as its tag.
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		final JSONObject json = (JSONObject) adapter.getItem(position);


		// Every message row needs all nine msg_ fields. A missing field throws JSONException,
		// which is only logged and stops the rest of the row setup.
		try {
			int rowType = this.getItemViewType(position);
			// A date header is the same JSONObject as the first message of its day, so only its
			// msg_date is read and shown as a date alone.
			if (rowType == TYPE_DATE){
				String msg_date = json.getString("msg_date");

				wrapper.getLabelView1().setText(
						Lib.getDateOnly(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msg_date)
				);
			} else {
				final Long sender_id = json.getLong("msg_sender_id");
				final String sender_name = json.getString("msg_sender_name");
				final String msgText = json.getString("msg_text");
				final String msgType = json.getString("msg_type");
				final String msgFile = json.getString("msg_file");
				final String msgDate = json.getString("msg_date");
				final String msgRead = json.getString("msg_read");
				final String msgSent = json.getString("msg_sent");
				final String msgData = json.getString("msg_data");

				// E.g. with a display width of 1000 and a profile size of 100: 1000*0.7 gives 700,
				// the message width is 600 and the notice width is 700.
				if (profile_photo_size == 0){
					profile_photo_size = (int) adapter.getContext().getResources().getDimension(R.dimen.chatview_profile_size);
					max_message_view_width = (int) (adapter.getDisplayWidth() * 0.7);
					max_message_view_width -= profile_photo_size;
					max_notice_view_width = max_message_view_width + profile_photo_size;
				}

				LinearLayout viewRoot = (LinearLayout) convertView.findViewById(R.id.row);

				//텍스트 메세지.
				LinearLayout viewBallon = wrapper.getViewGroup2();

				// Type "0" is a notice: it is centred, has no photo, and label 2 shows its time in
				// dark gray on a transparent background, whoever sent it.
				if (msgType.equals("0")){
					//알림
					viewRoot.setGravity(Gravity.CENTER);
					wrapper.getPicView().setVisibility(View.GONE);
					wrapper.getLabelView1().setVisibility(View.GONE);
					wrapper.getLabelView2().setVisibility(View.VISIBLE);
					wrapper.getLabelView3().setVisibility(View.GONE);
					wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.darkgray));
					wrapper.getLabelView2().setGravity(Gravity.CENTER);
					viewBallon.setBackgroundResource(R.drawable.bg_transparent);
					wrapper.getLabelView2().setText(
							Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msgDate)
					);

				} else if (sender_id.equals(User.getUserIDX(adapter.getContext()))){
					//나
					viewRoot.setGravity(Gravity.RIGHT);
					// Own messages sit on the right without a photo. Label 1 shows read, delivered
					// or sending status plus the time, checked in that order, so a read message
					// never shows as delivered.
					wrapper.getPicView().setVisibility(View.GONE);
					wrapper.getLabelView1().setVisibility(View.VISIBLE);
					wrapper.getLabelView2().setVisibility(View.GONE);
					wrapper.getLabelView3().setVisibility(View.GONE);
					wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.white));
					viewBallon.setBackgroundResource(R.drawable.bg_chat_send);

					if (msgRead.equals("Y")){
						wrapper.getLabelView1().setText(context.getString(R.string.label_chat_read) + "\n\r" + Lib.getTimeOnly(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msgDate));
					} else if (msgSent.equals("Y")){
						wrapper.getLabelView1().setText(context.getString(R.string.label_chat_delivered) + "\n\r" + Lib.getTimeOnly(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msgDate));
					} else {
						wrapper.getLabelView1().setText(context.getString(R.string.label_chat_sending) + "\n\r" + Lib.getTimeOnly(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msgDate));
					}

				} else {
					//다른사람
					viewRoot.setGravity(Gravity.LEFT);
					// Other senders get a rounded photo loaded by their user id, with a default
					// placeholder; tapping it opens their user info. Name and time labels are also
					// shown.
					wrapper.getPicView().setVisibility(View.VISIBLE);
					wrapper.getLabelView1().setVisibility(View.GONE);
					wrapper.getLabelView2().setVisibility(View.VISIBLE);
					wrapper.getLabelView3().setVisibility(View.VISIBLE);
					wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.white));
					wrapper.getLabelView2().setGravity(Gravity.LEFT);
					viewBallon.setBackgroundResource(R.drawable.bg_chat_receive);

					ImageLoader.loadRounded(context, Lib.getUserPhotoUrl(context, sender_id), Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());

					wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Lib.showUserInfo(context, sender_id);
						}
					});
					wrapper.getLabelView2().setText(sender_name);
					wrapper.getLabelView3().setText(Lib.getTimeOnly(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", msgDate));
				}

				//초기화.
				wrapper.getViewGroupChatText().setVisibility(View.GONE);
				// Rows are recycled, so all five content containers are hidden first and at most
				// one is shown again below.
				wrapper.getViewGroupChatNotice().setVisibility(View.GONE);
				wrapper.getViewGroupChatYoutube().setVisibility(View.GONE);
				wrapper.getViewGroupChatPhoto().setVisibility(View.GONE);
				wrapper.getViewGroupChatMusicShare().setVisibility(View.GONE);

				// Plain text messages are capped at the message width computed above.
				if (msgType.equals("1")){
					ViewGroup containerTextMessage = wrapper.getViewGroupChatText();
					containerTextMessage.setVisibility(View.VISIBLE);
					TextView txtView = (TextView) containerTextMessage.getChildAt(0);
					txtView.setMaxWidth(max_message_view_width);
					txtView.setText(msgText);
				} else if (msgType.equals("4")){
					ViewGroup containerMusicShare = wrapper.getViewGroupChatMusicShare();
					containerMusicShare.setVisibility(View.VISIBLE);
					TextView txtView = (TextView) containerMusicShare.getChildAt(0);
					TextView txtActionResult = (TextView) containerMusicShare.getChildAt(1);
					LinearLayout viewGroupButton = (LinearLayout) containerMusicShare.getChildAt(2);
					txtView.setMaxWidth(max_message_view_width);
					txtView.setText(msgText);
					txtActionResult.setVisibility(View.GONE);

					// msgData carries the share ACTION. For REQUEST and SHARE, buttons appear only
					// on rows from other users that have no RESULT yet and that MusicShareHelper
					// does not report as expired.
					JSONObject j = new JSONObject(msgData);
					final String action = j.getString("ACTION");

					//다른사람이 뮤직공유 했을때
					switch (action){
					case "REQUEST":
					case "SHARE":
						if (sender_id.equals(User.getUserIDX(context))){
							txtActionResult.setVisibility(View.GONE);
							viewGroupButton.setVisibility(View.GONE);
						} else {
							if (j.has("RESULT")){
								//이미 결과가 있는 경우
								txtActionResult.setVisibility(View.VISIBLE);
								viewGroupButton.setVisibility(View.GONE);
								// A recorded RESULT of DENIED or ACCEPTED replaces the buttons
								// with the matching label.
								String result = j.getString("RESULT");
								if (result.equals("DENIED")){
									txtActionResult.setText(R.string.label_music_share_denied);
								} else if (result.equals("ACCEPTED")){
									txtActionResult.setText(R.string.label_music_share_accepted);
								}
							} else {
								if (MusicShareHelper.isActionExpired(msgDate)){
									//기간 만료.
									txtActionResult.setVisibility(View.VISIBLE);
									viewGroupButton.setVisibility(View.GONE);
									txtActionResult.setText(R.string.label_music_share_expired);
								} else {
									viewGroupButton.setVisibility(View.VISIBLE);
									// Both handlers pass this row's JSONObject and the sender id
									// to MusicShareHelper; accept also passes the action, the room
									// id and the song id, title and artist read here.
									Button btnAccept = (Button) containerMusicShare.findViewById(R.id.btnAccept);
									Button btnDeny = (Button) containerMusicShare.findViewById(R.id.btnDeny);
									final long song_id = j.getLong("SONG_ID");
									final String title = j.getString("TITLE");
									final String artist = j.getString("ARTIST");

									btnAccept.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											//수락.
											MusicShareHelper.getInstance(context).accept(json, action, mChatRoom.getRoomId(), sender_id, song_id, title, artist);
										}
									});

									btnDeny.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											//거부 sender 에게 전송.
											MusicShareHelper.getInstance(context).deny(json, sender_id);
										}
									});
								}

							}
						}
						break;
					// Status and reply actions never offer buttons.
					case "DENY":
					case "PLAYING":
					case "CONNECTING":
						viewGroupButton.setVisibility(View.GONE);
						break;
					case "SHARE_ACCEPT":
					case "REQUEST_ACCEPT":
						//내 요청이나 공유에 수락이 왔다.
						viewGroupButton.setVisibility(View.GONE);
						break;
					}
				} else if (msgType.equals("2")){
					// The progress bar stays up until the thumbnail load reports either success or
					// error. Tapping the thumbnail opens the player with the id from msgData.
					// Invalid msgData is only logged, and the caption is still set.
					ViewGroup containerYoutube = wrapper.getViewGroupChatYoutube();
					containerYoutube.setVisibility(View.VISIBLE);
					final ImageView photoView = (ImageView) containerYoutube.findViewById(R.id.picView2);
					final ProgressBar progressBar = (ProgressBar) containerYoutube.findViewById(R.id.progress);

					TextView txtView = (TextView) containerYoutube.getChildAt(1);

					try {
						JSONObject j = new JSONObject(msgData);
						final String video_id = j.getString("id");
						final String thumb_url = j.getString("thumb_url");

						progressBar.setVisibility(View.VISIBLE);
						photoView.setVisibility(View.GONE);

						ImageLoader.load(context, thumb_url, photoView, new Callback() {
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onError() {
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}
						});

						photoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Lib.showYoutubePlayer(adapter.getContext(), video_id);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					txtView.setMaxWidth(max_message_view_width);
					txtView.setText(msgText);
				} else if (msgType.equals("3")){
					ViewGroup containerPhoto = wrapper.getViewGroupChatPhoto();
					containerPhoto.setVisibility(View.VISIBLE);
					final ImageView photoView = (ImageView) containerPhoto.findViewById(R.id.picView3);

					final ProgressBar progressBar = (ProgressBar) containerPhoto.findViewById(R.id.progress);
					// A sent photo loads msgFile from its URL. A tap opens a larger copy whose
					// file name gets an "l_" prefix, e.g. .../abc.jpg becomes .../l_abc.jpg.
					if (msgSent.equals("Y")){
						//보내진 것
						progressBar.setVisibility(View.VISIBLE);
						photoView.setVisibility(View.GONE);
						ImageLoader.load(context, msgFile, photoView, new Callback() {
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onError() {
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}
						});

						photoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String fileName = msgFile.substring(msgFile.lastIndexOf('/')+1, msgFile.length());
								String largeFileUrl = msgFile.replace(fileName, "l_" + fileName);
								Lib.showPhotoView(adapter.getContext(), largeFileUrl, true);
							}
						});

					} else {
						//보내질 것. 로컬 파일
						Picasso.with(context).cancelRequest(photoView);
						// A not-yet-sent photo shows the local URI directly. Its pending Picasso
						// request was cancelled just above, so a late remote load for this
						// recycled view cannot replace the image. The click listener is cleared so
						// an old one cannot open another photo.
						progressBar.setVisibility(View.GONE);
						photoView.setVisibility(View.VISIBLE);
						photoView.setOnClickListener(null);
						photoView.setImageURI(Uri.parse(msgFile));
					}
				} else if (msgType.equals("0")){
					final ViewGroup containerNotice = wrapper.getViewGroupChatNotice();
					containerNotice.setVisibility(View.VISIBLE);
					final TextView txtView = (TextView) containerNotice.getChildAt(0);
					final Button button1 = (Button) containerNotice.findViewById(R.id.button1);

					// Notices may use the full notice width, which includes the profile photo's
					// space.
					txtView.setMaxWidth(max_notice_view_width);

					button1.setVisibility(View.GONE);

					final JSONObject data = new JSONObject(msgData);
					// valueOf throws IllegalArgumentException for an unknown type; such a notice
					// is left without content.
					final Const.ChatNoticeType type;
					try {
						type = Const.ChatNoticeType.valueOf(data.getString("type"));
					} catch (IllegalArgumentException e) {
						return;
					}
					// Only SONG_OTHER fills the text and shows button1, which requests from the
					// sender the song given by data1 to data3.
					switch (type){
					case SONG_OTHER:
						button1.setVisibility(View.VISIBLE);
						button1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									MusicShareHelper.getInstance(context).request(sender_id, sender_name, data.getLong("data1"), data.getString("data2"), data.getString("data3"), false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						txtView.setText(msgText);
						break;
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(AdapterView<?> l, View v, int position) {

	}

	@Override
	public boolean onLongClick(AdapterView<?> l, View v, int position) {
		// Long clicks are not consumed.
		return false;
	}

	@Override
	public void clear() {

	}

	@Override
	public void refreshSection() {
		// Old headers are removed first, so the dates are read from plain messages only.
		clearSection();

		String tmp_date = "";
		try {
			// insert puts a second reference to the same JSONObject at i, so the message moves to
			// i+1 and getCount grows by one; the next pass then sees the same date and inserts
			// nothing. E.g. messages dated D1, D1, D2 become header, D1, D1, header, D2, with
			// headers at 0 and 3.
			for (int i = 0; i < adapter.getCount(); i++){
				JSONObject json = adapter.getItem(i);
				String msgDate = Lib.getDateOnly(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", json.getString("msg_date"));
				if (!tmp_date.equals(msgDate)){
					//날짜가 바뀜.
					adapter.insert(json, i);
					tmp_date = msgDate;
					sectionHeader.add(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Positions not recorded by the last refreshSection are message rows.
		return sectionHeader.contains(position) ? TYPE_DATE : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// One view type for messages and one for date headers.
		return 2;
	}

	@Override
	public int getSectionCount() {
		// Counts only the headers inserted by the last refreshSection.
		return sectionHeader.size();
	}

	@Override
	public void clearSection() {
		// Works from the last index down, so removing a header does not shift the indices still to
		// be checked. This relies on sectionHeader still matching the adapter's current positions.
		for (int i = adapter.getCount()-1; i >= 0; i--){
			if (sectionHeader.contains(i))
				adapter.remove(adapter.getItem(i));
		}

		// Cleared after removal, because the loop above reads it.
		sectionHeader.clear();
	}

}
