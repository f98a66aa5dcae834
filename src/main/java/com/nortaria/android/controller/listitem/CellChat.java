/*
 * Binds chat rows from JSON messages held by the adapter, and manages date header rows that split
 * the list by day. refreshSection walks the adapter and inserts a copy of the first message of
 * each new UTC day, recording its position in sectionHeader. getItemViewType and getLayoutResource
 * read that set to pick the header or message layout. display then either writes the header date,
 * or sets the balloon side (notice, own or other sender). Inside the balloon it shows exactly one
 * of five containers: text, music share, YouTube, photo or notice. The static size fields are
 * computed on the first message bind and shared by every instance.
 */
package com.nortaria.android.controller.listitem;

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

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.controller.chat.ChatStreamHandler;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CellChat extends AbsCellWriter{
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_DATE = 1;
	/**
	 * Adapter positions that hold date header rows; filled by refreshSection and emptied by
	 * clearSection, so it only matches the adapter until its contents change again.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	Context context;
	ListAdapter adapter;
	
	/**
	 * Static, so every CellChat shares these values; they stay 0 until the first message row is
	 * displayed.
	 */
	public static int profile_photo_size=0;
	public static int max_message_view_width=0;
	public static int max_notice_view_width=0;
	ChatRoom mChatRoom;
	
	public CellChat(Context context,ListAdapter adapter,ChatRoom chatRoom) {
		super(context,adapter);
		this.context=context;
		this.adapter=adapter;
		this.mChatRoom=chatRoom;
		// The stream handler is built per instance from the same room passed in.
		this.chatStreamhandler = new ChatStreamHandler(context,chatRoom);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	ChatStreamHandler chatStreamhandler;
	
	@Override
	public boolean isClickable(int position) {
		return true;
	}
	
	@Override
	public void onClick(AdapterView<?> parent, View view, int position) {
		
	}
	
	@Override
	public boolean onLongClick(AdapterView<?> parent, View view, int position) {
		return false;
	}

	@Override
	public void clear() {
		
	}
	
	@Override
	public void display(AdapterView<?> parent, int position,final  View convertView) {
		// The recycled row's tag must already hold a ListCellWrapper, or this cast fails.
		ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
		
		final JSONObject json = adapter.getItem(position);
		
		try {
			// A header row is the same JSONObject as the day's first message, so only msg_date is
			// read and the rest of the binding is skipped.
			final int rowType = getItemViewType(position);
			
			if (rowType == TYPE_DATE) {
				final String msg_date = json.getString("msg_date");
				wrapper.getLabelView1().setText(DateUtils.getUTCDateOnly(msg_date));
				return;
			}
			
			
			// Every key below must exist; a missing one throws JSONException, which jumps to the
			// catch at the end and leaves the row only partly bound.
			final Long sender_id = json.getLong("msg_sender_id");
			final String sender_name = json.getString("msg_sender_name");
			final String msgText = json.getString("msg_text");
			final String msgType = json.getString("msg_type");
			final String msgFile = json.getString("msg_file");
			final String msgDate = json.getString("msg_date");
			final String msgRead = json.getString("msg_read");
			final String msgSent = json.getString("msg_sent");
			final String msgData = json.getString("msg_data");
			
			// Example: display width 1080 and profile size 100 give 756 - 100 = 656 for messages
			// and 756 for notices.
			if(profile_photo_size==0) 
			{
				profile_photo_size=(int)adapter.getContext().getResources().getDimension(R.dimen.chatview_profile_size);
				max_message_view_width=(int)((double)adapter.getDisplayWidth()*0.70);
				max_message_view_width=max_message_view_width-profile_photo_size;
				max_notice_view_width=max_message_view_width+profile_photo_size;
			}
			
			LinearLayout viewRoot=(LinearLayout) convertView.findViewById(R.id.row);
			LinearLayout viewBallon=wrapper.getViewGroup2();
			ViewGroup containerTextMessage=wrapper.getViewGroupChatText();
			ViewGroup containerNotice=wrapper.getViewGroupChatNotice();
			ViewGroup containerYoutube=wrapper.getViewGroupChatYoutube();
			ViewGroup containerPhoto=wrapper.getViewGroupChatPhoto();
			ViewGroup containerMusicShare=wrapper.getViewGroupChatMusicShare();
			
			// Type "0" is a centred notice with no photo; only label 2 is visible and it shows the
			// date. The notice container itself is filled further down.
			if(msgType.equals("0"))
			{
				viewRoot.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				
				wrapper.getPicView().setVisibility(View.GONE);
				wrapper.getLabelView1().setVisibility(View.GONE);
				wrapper.getLabelView2().setVisibility(View.VISIBLE);
				wrapper.getLabelView3().setVisibility(View.GONE);
				
				wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.darkgray));
				wrapper.getLabelView2().setGravity(Gravity.CENTER);
				
				viewBallon.setBackgroundResource(R.drawable.bg_transparent);
				
				wrapper.getLabelView2().setText(DateUtils.getDefaultDisplayDateFormat(msgDate));
			}
			/*
			 * right side
			 */
			else if(sender_id.equals(User.getUserIDX()))
			{
				// The current user's own message: it gets the right-hand send balloon and a status
				// line instead of a photo.
				viewRoot.setGravity(Gravity.RIGHT);
				
				wrapper.getPicView().setVisibility(View.GONE);
				wrapper.getLabelView1().setVisibility(View.VISIBLE);
				wrapper.getLabelView2().setVisibility(View.GONE);
				wrapper.getLabelView3().setVisibility(View.GONE);
				
				wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.white));
				viewBallon.setBackgroundResource(R.drawable.bg_chat_send);
				
				// Read takes precedence over delivered, which takes precedence over sending; each
				// line is followed by the UTC time.
				if(msgRead.equals("Y")) {
					wrapper.getLabelView1().setText(context.getString(R.string.label_chat_read) + "\n\r"
							+ DateUtils.getUTCTimeOnly(msgDate));
				} else if(msgSent.equals("Y")) {
					wrapper.getLabelView1().setText(context.getString(R.string.label_chat_delivered) + "\n\r"
							+ DateUtils.getUTCTimeOnly(msgDate));
				} else {
					wrapper.getLabelView1().setText(context.getString(R.string.label_chat_sending) + "\n\r"
							+ DateUtils.getUTCTimeOnly(msgDate));
				}
			}
			else // left side
			{
				// Another member's message: left-aligned, with photo, sender name and time.
				viewRoot.setGravity(Gravity.LEFT);
				
				wrapper.getPicView().setVisibility(View.VISIBLE);
				wrapper.getLabelView1().setVisibility(View.GONE);
				wrapper.getLabelView2().setVisibility(View.VISIBLE);
				wrapper.getLabelView3().setVisibility(View.VISIBLE);
				
				wrapper.getLabelView2().setTextColor(context.getResources().getColor(R.color.white));
				wrapper.getLabelView2().setGravity(Gravity.LEFT);
				
				viewBallon.setBackgroundResource(R.drawable.bg_chat_receive);
				
				ImageLoadController.loadRounded(context	
						,CommonUtils.getUserPhotoUrl(context,sender_id.longValue())
						,CommonUtils.getUserDefaultProfilePhoto( context, true)
						,wrapper.getPicView());
				
				// The listener is set on every bind because recycled rows would otherwise open the
				// previous sender's profile.
				wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						NaviUtils.showUserInfo(context,sender_id);
					}
				});
				
				wrapper.getLabelView2().setText(sender_name);
				wrapper.getLabelView3().setText(DateUtils.getUTCTimeOnly(msgDate));
				
			}
			
			/*
			 * show ballon layout by chat type
			 */
			containerTextMessage.setVisibility(View.GONE);
			containerNotice.setVisibility(View.GONE);
			containerYoutube.setVisibility(View.GONE);
			containerPhoto.setVisibility(View.GONE);
			containerMusicShare.setVisibility(View.GONE);
			
			// All five containers were hidden first so a recycled row drops the last message's
			// content. Types 1 to 4 and "0" each reveal one container; any other type leaves the
			// balloon empty.
			if(msgType.equals("1"))
			{
				containerTextMessage.setVisibility(View.VISIBLE);
				
				// The layout must keep the TextView as child 0 of the container; the music share
				// container also needs the result text at 1 and the button row at 2.
				TextView txtView=(TextView) containerTextMessage.getChildAt(0);
				txtView.setMaxWidth(max_message_view_width);
				txtView.setText(msgText);
			}
			else if(msgType.equals("4"))
			{
				containerMusicShare.setVisibility(View.VISIBLE);
				
				TextView txtView=(TextView) containerMusicShare.getChildAt(0);
				TextView txtActionResult=(TextView) containerMusicShare.getChildAt(1);
				LinearLayout viewGroupButton=(LinearLayout) containerMusicShare.getChildAt(2);
				txtView.setMaxWidth(max_message_view_width);
				txtView.setText(msgText);
				txtActionResult.setVisibility(View.GONE);
				
				// msg_data must be a JSON string with an ACTION key; a parse failure goes to the
				// outer catch.
				final JSONObject j=new JSONObject(msgData);
				final String action = j.getString("ACTION");
				
				if(action.equals("REQUEST") || action.equals("SHARE"))
				{
					// Requests or shares sent by the current user never get buttons. Received ones
					// show the stored RESULT if present. Otherwise they show an expiry notice or
					// the accept and deny buttons. A RESULT other than DENIED or ACCEPTED leaves
					// whatever text the view held.
					if(sender_id.equals(User.getUserIDX())) {
						txtActionResult.setVisibility(View.GONE);
						viewGroupButton.setVisibility(View.GONE);
					}
					else if(j.has("RESULT")) {
						txtActionResult.setVisibility(View.VISIBLE);
						viewGroupButton.setVisibility(View.GONE);
						final String result=j.getString("RESULT");
						if(result.equals("DENIED"))
							txtActionResult.setText(R.string.label_music_share_denied);
						else if(result.equals("ACCEPTED"))
							txtActionResult.setText(R.string.label_music_share_accepted);
					}
					else {
						// Expiry is judged from the message date alone.
						if(MusicShareHelper.isActionExpired(msgDate)) {
							txtActionResult.setVisibility(View.VISIBLE);
							viewGroupButton.setVisibility(View.GONE);
							txtActionResult.setText(R.string.label_music_share_expired);
						}
						else {
							viewGroupButton.setVisibility(View.VISIBLE);
							
							Button btnAccept=(Button) containerMusicShare.findViewById(R.id.btnAccept);
							Button btnDeny=(Button) containerMusicShare.findViewById(R.id.btnDeny);
							// SONG_ID, TITLE and ARTIST are only required when the buttons are
							// shown.
							final long song_id = j.getLong("SONG_ID");
							final String title = j.getString("TITLE");
							final String artist = j.getString("ARTIST");
							
							// The click handlers capture this row's JSON and sender, so they are
							// replaced on every bind.
							btnAccept.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									MusicShareHelper.newInstance(context).accept(json,action,mChatRoom.getRoomId(),sender_id,song_id,title,artist);
								}
							});
							
							btnDeny.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									MusicShareHelper.newInstance(context).deny(json,sender_id);
								}
							});
						}
					}
				}
				else if(action.equals("DENY") || 
						action.equals("PLAYING") || 
						action.equals("CONNECTING")) {
					// The remaining actions only hide the buttons; the result text was already
					// hidden above.
					viewGroupButton.setVisibility(View.GONE);
				}
				else if(action.equals("SHARE_ACCEPT") || 
						action.equals("REQUEST_ACCEPT")) {
					viewGroupButton.setVisibility(View.GONE);
				}
			}
			else if(msgType.equals("2"))
			{
				containerYoutube.setVisibility(View.VISIBLE);
				
				final ImageView photoView=(ImageView) containerYoutube.findViewById(R.id.picView2);
				final ProgressBar progressBar=(ProgressBar) containerYoutube.findViewById(R.id.progress);
				final TextView txtView=(TextView) containerYoutube.getChildAt(1);
				
				// This inner catch means bad video data only skips the thumbnail; the caption is
				// still set below.
				try {
					final JSONObject j=new JSONObject(msgData);
					final String video_id=j.getString("id");
					final String thumb_url=j.getString("thumb_url");
					
					// The spinner stays until Picasso reports back; success and error both reveal
					// the image view.
					progressBar.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.GONE);
					
					ImageLoadController.load(context
										,thumb_url
										,photoView
										,new Callback() {
											@Override
											public void onError() {
												progressBar.setVisibility(View.GONE);
												photoView.setVisibility(View.VISIBLE);
											}
											
											@Override
											public void onSuccess() {
												progressBar.setVisibility(View.GONE);
												photoView.setVisibility(View.VISIBLE);
											}
										});
					
					photoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							NaviUtils.showYoutubePlayer(adapter.getContext(), video_id);
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				txtView.setMaxWidth(max_message_view_width);
				txtView.setText(msgText);
			}
			else if(msgType.equals("3"))
			{
				containerPhoto.setVisibility(View.VISIBLE);
				
				final ImageView photoView=(ImageView) containerPhoto.findViewById(R.id.picView3);
				final ProgressBar progressBar=(ProgressBar) containerPhoto.findViewById(R.id.progress);
				
				// When msg_sent is "Y", msg_file is loaded through ImageLoadController and tapping
				// opens a larger image.
				if(msgSent.equals("Y"))
				{
					progressBar.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.GONE);
							
					ImageLoadController.load(context
							,msgFile
							,photoView
							,new Callback() {
								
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
						public void onClick(View view) {
							// Example: ".../img/a.jpg" gives file name "a.jpg" and URL
							// ".../img/l_a.jpg"; String.replace changes every occurrence of the
							// name in the URL.
							String fileName = msgFile.substring(msgFile.lastIndexOf('/') + 1, msgFile.length());
							String largeFileUrl = msgFile.replace(fileName, "l_" + fileName);
							
							CommonUtils.showPhotoView(adapter.getContext(),largeFileUrl,true);
						}
					});
				}
				else 
				{
					// Otherwise, any Picasso request still pending for this recycled view is
					// cancelled so it cannot overwrite the image. msg_file is then set directly as
					// a URI, with tapping disabled.
					Picasso.with(context).cancelRequest(photoView);
					progressBar.setVisibility(View.GONE);
					photoView.setVisibility(View.VISIBLE);
					photoView.setOnClickListener(null);
					photoView.setImageURI(Uri.parse(msgFile));
				}
			}
			else if(msgType.equals("0"))
			{
				// This branch is the second use of type "0": it fills the notice container for the
				// centred layout chosen at the top.
				containerNotice.setVisibility(View.VISIBLE);
				
				TextView txtView=(TextView) containerNotice.getChildAt(0);
				Button button1=(Button) containerNotice.findViewById(R.id.button1);
				txtView.setMaxWidth(max_notice_view_width);
				button1.setVisibility(View.GONE);
				// A JSONException here propagates to the outer catch.
				final JSONObject data=new JSONObject(msgData);
				final Constants.ChatNoticeType type;
				try {
					// valueOf throws IllegalArgumentException for an unknown name; returning then
					// leaves the notice text unset.
					type=Constants.ChatNoticeType.valueOf(data.getString("type"));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}
				
				switch(type)
				{
					// Only SONG_OTHER shows the button and sets the text. data1 to data3 are read
					// when the button is clicked, so missing keys are only reported then.
					case SONG_OTHER:
						button1.setVisibility(View.VISIBLE);
						
						button1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) 
							{
								try {
									MusicShareHelper.newInstance(context).request(sender_id,sender_name, 
											data.getLong("data1"), data.getString("data2"), data.getString("data3"), false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						txtView.setText(msgText);
						break;
					default:
						break;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutResource(int position) {
		// Header positions use the date row layout; all other positions use the message layout.
		return getItemViewType(position) == TYPE_ITEM ? R.layout.row_chat : R.layout.row_chat_date;
	}
	
	@Override
	public void refreshSection() {
		// Old headers are removed first, so positions from an earlier run are not counted twice.
		clearSection();
		
		String tmp_date="";
		try {
			for(int i=0;i<adapter.getCount();i++)
			{
				JSONObject json=adapter.getItem(i);
				
				String msgDate=DateUtils.getUTCDateOnly(json.getString("msg_date"));
				if(!tmp_date.equals(msgDate))
				{
					// Example: [A(day1), B(day1), C(day2)]. At i=0 a copy of A is inserted, giving
					// [A, A, B, C] with header {0}. i=1 and i=2 match day1. At i=3 C starts day2,
					// so it is inserted again and the header set becomes {0, 3}. The inserted copy
					// pushes the original to i+1, where its date already matches, so no second
					// header is made.
					adapter.insert(json, i);
					tmp_date=msgDate;
					sectionHeader.add(Integer.valueOf(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Any position not in the set counts as a message.
		return sectionHeader.contains(Integer.valueOf(position)) ? TYPE_DATE
				: TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, matching the two layouts returned by getLayoutResource.
		return 2;
	}
	
	@Override
	public int getSectionCount() {
		return sectionHeader.size();
	}
	
	@Override
	public void clearSection() {
		// Positions are walked from the end, so removing one header does not shift the lower
		// positions still to be checked.
		for(int i=adapter.getCount()-1;i>=0;i--)
		{
			if(sectionHeader.contains(Integer.valueOf(i)))
			{
				adapter.remove(adapter.getItem(i));
			}
		}
		sectionHeader.clear();
	}
}
