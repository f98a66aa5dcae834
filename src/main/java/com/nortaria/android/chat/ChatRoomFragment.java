/*
 * Shows one chat room's messages, read from a local database, in a list, and sends text, video,
 * photo and music-share messages. loadData fills the shared adapter in one of four modes. The
 * scroll listener, the send callback and a broadcast receiver decide when it runs, and whether the
 * list is refreshed at once or later through hasNewData. For one-to-one rooms, replyMessageRead
 * reports the last read message to a server, then marks the user's own messages read in the
 * database and the list. A banner shows the playing song and is hidden by a delayed runnable; the
 * receiver lives from onCreateView to onDestroyView.
 */
package com.nortaria.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.android.Manifest;
import com.nortaria.android.R;
import com.nortaria.android.background.MusicBroadcastReceiver;
import com.nortaria.android.common.Lib;
import com.nortaria.android.common.NaviUtils;
import com.nortaria.android.fragment.DialogFragmentWrapper;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.FragmentYoutubeSearch;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.lib.musicutils.MusicUtils;
import com.nortaria.android.list.ListAdapter;
import com.nortaria.android.member.User;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.ui.DialogSearchSongs;
import com.nortaria.android.task.Database;
import com.nortaria.android.task.TaskChatroomBadgeClearAndBroadcast;
import com.nortaria.android.task.TaskMessageSend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header rows are inflated with a null parent in onCreateView and loadData, which this annotation
 * lets pass without a lint warning.
 */
@SuppressLint("InflateParams")
public class ChatRoomFragment extends Fragment {
		
	/**
	 * Holds each message as a JSONObject keyed by database column name. It is created in
	 * onViewCreated, so loadData can only run after that.
	 */
	private ListAdapter listAdapter;
	
	ListView listView;
	View headerView;
	EditText txtMessage;
	ImageButton btnSend;
	ImageButton btnAttach;
	LinearLayout viewAttach;
	ImageButton btnYoutube;
	ImageButton btnMusic;
	ImageButton btnPhoto;
	ImageButton btnCamera;
	ImageButton btnFacebook;
	
	LinearLayout viewCurrentSong;
	TextView txtSongTitle;
	Button btnStreamShare;
	
	ChatRoom chatRoom = null;
	
	private BroadcastReceiver mReceiver = null;

	/**
	 * True when the last INIT or MORE query returned more rows than LIST_COUNT_INIT, meaning older
	 * messages remain; it drives the load-previous header.
	 */
	boolean hasMoreData = false;
	/**
	 * Set when the adapter holds changes whose notifyDataSetChanged was deferred; the scroll
	 * listener flushes them at the top or bottom.
	 */
	boolean hasNewData = false;
	boolean isBottom = false;
	boolean isLive = false;
	boolean isLoading = false;
	/**
	 * At most one read report is in flight; a request made meanwhile, or while paused or hidden,
	 * sets isNeedMessageReadSend and is replayed after the next success.
	 */
	boolean isSendingMessageRead = false;
	boolean isNeedMessageReadSend = false;
	boolean isPaused = false;
	boolean isKeyboardShown;
	/**
	 * Page size; queries ask for one extra row so its presence shows that older data exists.
	 */
	final int LIST_COUNT_INIT = 30;

	Database db;
	
	ChatMusicShareUIHelper chatMusicShareUIHelper;
	
	/**
	 * Stores the room under "CHAT", the key onCreate reads back and onSaveInstanceState writes.
	 */
	public static ChatRoomFragment newInstance(ChatRoom c) {
    	ChatRoomFragment f = new ChatRoomFragment();
    	
        Bundle args = new Bundle();
        args.putParcelable("CHAT", c);
        f.setArguments(args);
        
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// chatRoom stays null without arguments, and most handlers dereference it, so
			// instances should come from newInstance.
			chatRoom = (ChatRoom) bundle.getParcelable("CHAT");
		}
		
		setHasOptionsMenu(true);
	}

	public String getRoomId() {
		return chatRoom.getRoomId();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View getView() {
		return super.getView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chat, container, false);
		// Reset so read-report callbacks that finish while this view exists still write to the
		// database and adapter.
		isDestroyed = false;

		db = Database.getInstance(getActivity());
		
		listView = (ListView) v.findViewById(R.id.list);
		listView.setDivider(null); // remove default divider height
		listView.setSelector(android.R.color.transparent);
		
		// header view 
		View headerView_margin = inflater.inflate(R.layout.header_chat_margin, null);
		// The margin row makes the header count 1; loadData treats a count above 1 as the
		// load-previous header being present.
		listView.addHeaderView(headerView_margin);
		
		txtMessage = (EditText) v.findViewById(R.id.txtMessage);
		btnSend = (ImageButton) v.findViewById(R.id.btnTextSend);
		btnAttach = (ImageButton) v.findViewById(R.id.btnAttach);
		btnYoutube = (ImageButton) v.findViewById(R.id.btnYoutube);
		btnMusic = (ImageButton) v.findViewById(R.id.btnMusic);
		btnPhoto = (ImageButton) v.findViewById(R.id.btnPhoto);
		btnCamera = (ImageButton) v.findViewById(R.id.btnCamera);
		btnFacebook = (ImageButton) v.findViewById(R.id.btnFacebook);
		viewCurrentSong = (LinearLayout) v.findViewById(R.id.viewCurrentSong);
		txtSongTitle = (TextView) viewCurrentSong.findViewById(R.id.txtSongTitle);
		btnStreamShare = (Button) viewCurrentSong.findViewById(R.id.btnStreamShare);
		viewAttach = (LinearLayout) v.findViewById(R.id.viewAttach);
		
		// Registered with the view rather than with onResume, so broadcasts keep updating the list
		// while paused.
		registerReceiver();
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// add button event listener
		btnYoutube.setOnClickListener(clickListener);
		btnMusic.setOnClickListener(clickListener);
		btnPhoto.setOnClickListener(clickListener);
		btnCamera.setOnClickListener(clickListener);
		btnFacebook.setOnClickListener(clickListener);
		// Started in onResume and stopped in onPause.
		chatMusicShareUIHelper = new ChatMusicShareUIHelper(getActivity(), chatRoom.getRoomId(), view.findViewById(R.id.viewMusicSharePlay));
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed and cleared; a blank result sends nothing. Text goes out with
				// type "1" and empty id, file and data.
				String msg_text = txtMessage.getText().toString().trim();
				txtMessage.setText("");
				if (!msg_text.equals("")) {
					sendMessage("", "1", msg_text, "", "");
				}
			}
		});
		
		btnStreamShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares whatever song the banner fields last recorded.
				MusicShareHelper.getInstance(getActivity()).share(chatRoom, current_song_id, current_song_title, current_song_artist, false);
			}
		});
		
		btnAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideAttachView(true);
			}
		});	
		
		listAdapter = new ListAdapter(getActivity(), ListAdapter.ListMode.CHAT, chatRoom);
		listView.setDividerHeight(Lib.getPixelSize(getActivity(), 10));
		listView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Bottom when nothing is visible, everything fits, or the last visible index
				// reaches the end; e.g. first 20, visible 10, total 30 gives 30 == 30. Header rows
				// count in totalItemCount.
				if ((visibleItemCount == 0) || (visibleItemCount == totalItemCount) || (firstVisibleItem + visibleItemCount) == totalItemCount) {
					// bottom
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					// Deferred changes from NEW are shown here, stacked from the bottom so the
					// newest stay in view.
					if (hasNewData) {
						listView.setStackFromBottom(true);
						listAdapter.notifyDataSetChanged();
						hasNewData = false;
					}
					isTop = false;
					isBottom = true;
				} else if (visibleItemCount > 0 && firstVisibleItem == 0) {
					// top
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					// At the top, auto-scrolling and bottom stacking are off, so older rows added
					// by MORE appear without jumping to the end.
					listView.setStackFromBottom(false);
					if (hasNewData) {
						listAdapter.notifyDataSetChanged();
						hasNewData = false;
					}
					isTop = true;
					isBottom = false;
				} else {
					// middle
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					// In the middle only the flags change; pending changes wait until an edge is
					// reached.
					isTop = false;
					isBottom = false;
				}
			}
		});
		
		// Focusable in touch mode so the root view gets key events and Back can close the attach
		// panel first.
		getView().setFocusableInTouchMode(true);
		getView().setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	// viewAttach alive
		        	if (viewAttach.getVisibility() == View.VISIBLE) {
		        		showHideAttachView(false);
		        		return true;
		        	} else {
		        		// Returning false lets the activity handle Back as usual.
		        		return false;
		        	}
		        } else {
		            return false;
		        }
		    }
		});
		
		// load data
		loadData(LoadMode.INIT);
	}
	
	/**
	 * isDestroyed is set in onDestroyView and read by the read-report callback; isTop and isBottom
	 * are written by the scroll listener and read by loadData.
	 */
	boolean isDestroyed;
	boolean isTop;
		
	@Override
	public void onDestroyView() {
		// Clears the room badge in the background only if this page was visible when its view went
		// away.
		if (isVisible) {
			new TaskChatroomBadgeClearAndBroadcast(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatRoom.getRoomId());
		}
		
		isDestroyed = true;
		// Cancels the pending banner hide so it cannot run after the view is gone; resetting
		// current_song_displayed makes the next view slide the banner in again.
		if (runnableCurrentSong != null) {
			handler.removeCallbacks(runnableCurrentSong);
			runnableCurrentSong = null;
		}
		current_song_displayed = false;
		unregisterReceiver();
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		// While paused, replyMessageRead defers its report instead of sending.
		isPaused = true;
		chatMusicShareUIHelper.stop();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		chatMusicShareUIHelper.start();
		isPaused = false;
		
		// music player state check
		if (MusicBroadcastReceiver.playerIsPlaying) {
			current_song_id = MusicBroadcastReceiver.current_song_id;
			current_song_artist = MusicBroadcastReceiver.current_song_artist;
			current_song_title = MusicBroadcastReceiver.current_song_title;
			displayCurrentSong(true);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Writes the room under the same key onCreate reads.
		outState.putParcelable("CHAT", chatRoom);
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * Mirrors the visibility hint; read by replyMessageRead and onDestroyView.
	 */
	private boolean isVisible = false;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			// With no view yet nothing happens here; the INIT load in onViewCreated later calls
			// replyMessageRead.
			if (getView() != null) {
				// view badge
				new TaskChatroomBadgeClearAndBroadcast(getActivity()).execute(chatRoom.getRoomId());
				// reply message read
				replyMessageRead();
				// Focus is restored only when the container activity's static flag says the
				// keyboard is up.
				if (ChatContainerActivity.isKeyboardShow) {
					txtMessage.requestFocus();
				}
			}
		}
	}
	
	// ============================================================== 
	// PRIVATE METHODS
	// ============================================================== 
	
	private long current_song_id = -1;
	/**
	 * Song fields come from player broadcasts or MusicBroadcastReceiver statics and feed both the
	 * banner and the stream-share button; an id of -1 means none has been seen yet.
	 */
	private String current_song_artist = "";
	private String current_song_title = "";
	private boolean current_song_displayed = false;
	
	/**
	 * MORE inserts rows at the front; the other modes append, and UPDATE_DATA empties the adapter
	 * first.
	 */
	private enum LoadMode {
		INIT, 		// initial load
		MORE, 		// older data
		NEW, 		// new data
		UPDATE_DATA // reload after messages are read or updated
	}
	
	/**
	 * show=true toggles the panel; show=false always hides it. The button icon is kept in step
	 * with visibility.
	 */
	private void showHideAttachView(boolean show) {
		if (show) {
			if (viewAttach.getVisibility() == View.VISIBLE) {
				btnAttach.setImageResource(R.drawable.btn_chat_attach);
				viewAttach.setVisibility(View.GONE);
			} else {
				btnAttach.setImageResource(R.drawable.btn_chat_attach_close);
				viewAttach.setVisibility(View.VISIBLE);
			}
		} else { // hide
			btnAttach.setImageResource(R.drawable.btn_chat_attach);
			viewAttach.setVisibility(View.GONE);
		}
	}
	
	/**
	 * One listener serves five attach buttons; whichever is pressed, the panel is hidden at the
	 * end.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(btnYoutube)) {
				Lib.showDialog(getActivity(), DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE", "", new FragmentYoutubeSearch.YoutubeSearchListener() {
					@Override
					public void onSelected(final String id, final String title, final String thumb_url) {
						try {
							// The video id and thumbnail travel as JSON in msg_data, and the title
							// goes as text under type "2".
							JSONObject j = new JSONObject();
							j.put("id", id);
							j.put("thumb_url", thumb_url);
							sendMessage("", "2", title, "", j.toString());
							showHideAttachView(false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else if (v.equals(btnMusic)) {
				NaviUtils.showMusicSearchDialog(getActivity(), new DialogSearchSongs.OnSongSelectListener() {
					@Override
					public void onSelected(Song song) {
						// Picked songs go through MusicShareHelper rather than sendMessage.
						MusicShareHelper.getInstance(getActivity()).share(chatRoom, song.mSongId, song.mSongName, song.mArtistName, false);
					}
				});
			} else if (v.equals(btnPhoto)) {
				attachPhoto("GALLERY");
			} else if (v.equals(btnFacebook)) {
				attachPhoto("FACEBOOK");
			} else if (v.equals(btnCamera)) {
				attachPhoto("CAMERA");
			}
			
			showHideAttachView(false);
		}
	};
	
	private void attachPhoto(String mode) {
		// The local id is made first so the saved file name and the message share it; a bitmap
		// that fails to save sends nothing, but the panel still closes.
		DialogPhotoSelector.newInstance(mode, 1024, 1024, -1, -1, false, new DialogPhotoSelector.PhotoSelectorListener() {
			@Override
			public void onSelected(Bitmap bitmap) {
				String local_id = ChatRoom.getMessageLocalId(getActivity());
				Uri u = Lib.saveBitmapToFile(bitmap, local_id + ".jpg");
				if (u != null) {
					sendMessage(local_id, "3", "", u.toString(), "");
				}
				showHideAttachView(false);
			}
		}).show(getActivity().getSupportFragmentManager(), "photo_selector");
	}
	
	private void loadData(LoadMode mode) {
		// Guard against overlapping loads: a call made during a load returns at once and is
		// dropped, not queued.
		if (isLoading) {
			return;
		} else {
			isLoading = true;
		}
		
		Long last = 0L;
		Long first = 0L;
		if (mode == LoadMode.NEW 
				|| mode == LoadMode.MORE
				|| mode == LoadMode.UPDATE_DATA) {
			// last and first are the msg_idx of the newest and oldest loaded items; with an empty
			// adapter both stay 0.
			if (listAdapter.getItemsCount() > 0) {
				try {
					last = listAdapter.getItem(listAdapter.getItemsCount() - 1).getLong("msg_idx");
					first = listAdapter.getItem(0).getLong("msg_idx");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		Database db = Database.getInstance(getActivity());
		db.open();
		
		Cursor c = null;
		try {
			// load data on database
			if (mode == LoadMode.INIT) {
				// INIT asks for LIST_COUNT_INIT + 1 = 31 rows.
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_INIT), new String[]{User.getUserIDX(getActivity()) + "", chatRoom.getRoomId(), (LIST_COUNT_INIT + 1) + ""});
			} else if (mode == LoadMode.NEW) {
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_NEW), new String[]{User.getUserIDX(getActivity()) + "", chatRoom.getRoomId(), last.toString()});
			} else if (mode == LoadMode.MORE) {
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_MORE), new String[]{User.getUserIDX(getActivity()) + "", chatRoom.getRoomId(), first.toString(), (LIST_COUNT_INIT + 1) + ""});
			} else if (mode == LoadMode.UPDATE_DATA) {
				// UPDATE_DATA empties the adapter, then reloads from the oldest loaded msg_idx on,
				// keeping the window but refreshing read and edit state.
				listAdapter.clear();
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_UPDATE_DATA), new String[]{User.getUserIDX(getActivity()) + "", chatRoom.getRoomId(), first.toString()});
			}
			
			// Sections are cleared before rows change and rebuilt by refreshSection after the
			// cursor closes.
			listAdapter.clearSection();
			if (c.moveToFirst()) {
				try {
					do {
						JSONObject js = new JSONObject();
						for (int i = 0; i < c.getColumnCount(); i++) {
							// Every column is stored as a string; getLong above still reads
							// msg_idx, since JSONObject converts "42" to 42.
							js.put(c.getColumnName(i), c.getString(i));
						}
						
						if (mode == LoadMode.INIT ||
								mode == LoadMode.NEW ||
								mode == LoadMode.UPDATE_DATA) {
							listAdapter.add(js);
						} else if (mode == LoadMode.MORE) {
							// Inserting each row at index 0 puts the batch ahead of existing rows
							// in reverse cursor order.
							listAdapter.insert(js, 0);
						}
					} while (c.moveToNext());
					
					if (mode == LoadMode.INIT ||
							mode == LoadMode.MORE) {
						// Trims the extra row: 31 rows gives 31 > 30, so item 0 is dropped,
						// leaving 30 and hasMoreData true; 30 rows keeps all and sets false.
						if (c.getCount() > LIST_COUNT_INIT) {
							listAdapter.remove(listAdapter.getItem(0));
							hasMoreData = true;
						} else {
							hasMoreData = false;
						}
					}
					
					// NEW and UPDATE_DATA leave hasMoreData unchanged; the header-count check adds
					// the load-previous row at most once.
					if (hasMoreData) {
						if (listView.getHeaderViewsCount() <= 1) {
							headerView = getLayoutInflater(null).inflate(R.layout.row_more_previous, null);
							listView.addHeaderView(headerView);
							Button btn = (Button) headerView.findViewById(R.id.btnLoadPrevious);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadData(LoadMode.MORE);
								}
							});
						}
					} else {
						if (listView.getHeaderViewsCount() > 1) {
							listView.removeHeaderView(headerView);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			// The database closes in finally even when a query or JSON step throws.
			db.close();
		}
		
		listAdapter.refreshSection();
		
		// The adapter is attached on the first load only.
		if (listView.getAdapter() == null) {
			listView.setAdapter(listAdapter);
		}

		// INIT and UPDATE_DATA refresh at once; MORE refreshes only at the top and NEW only at the
		// bottom, otherwise hasNewData defers it to the scroll listener.
		if (mode == LoadMode.INIT || mode == LoadMode.UPDATE_DATA) {
			listAdapter.notifyDataSetChanged();
			hasNewData = false;
		} else if (mode == LoadMode.MORE) {
			if (isTop) {
				listAdapter.notifyDataSetChanged();
				hasNewData = false;
			} else {
				hasNewData = true;
			}
		} else if (mode == LoadMode.NEW) {
			if (isBottom) {
				listAdapter.notifyDataSetChanged();
				hasNewData = false;
			} else {
				hasNewData = true;
			}
		}
		
		isLoading = false;
		
		// reply message read - when loaded
		if (mode == LoadMode.INIT 
				|| mode == LoadMode.NEW) {
			// Only INIT and NEW bring in newly seen messages, so only they trigger a read report.
			replyMessageRead();
		}
	}
	
	private void sendMessage(String msg_id, String msg_type, String msg_text, String msg_file, String msg_data) {
		// Sends on the thread pool; on completion the new rows are loaded only if the fragment is
		// still added, since loadData needs the activity and views.
		new TaskMessageSend(getActivity(), chatRoom, msg_id, msg_type, msg_text, msg_file, msg_data, new TaskMessageSend.OnMessageSendListener() {
			@Override
			public void onMessageSent() {
				if (isAdded()) {
					loadData(LoadMode.NEW);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
	
	private void replyMessageRead() {
		// reply message read
		if (!isSendingMessageRead && !isPaused && isVisible) {
			if (!chatRoom.isGroupChat()) {
				final String last_msg_id = Database.getInstance(getActivity()).getLastMessageReadIdToSend(chatRoom.getRoomId());
				// A null id from the database means there is nothing new to report.
				if (last_msg_id != null) {
					isSendingMessageRead = true;
					new JsonHttp(getActivity(), getString(R.string.url_message_read), "utf-8", new JsonHttpHandler() {
						@Override
						public void onSuccess(JSONObject root) {
							try {
								// Only status 200 updates anything, and the server's last_msg_id
								// is used, not the one sent.
								if (root.getInt("status") == 200) {
									String last_msg_id = root.getString("last_msg_id");
									
									// skip local updates if the fragment is destroyed
									if (!isDestroyed) {
										// update database
										Database db = Database.getInstance(getActivity());
										db.open();
										try {
											db.updateMessageRead(chatRoom.getRoomId(), User.getUserIDX(getActivity()), last_msg_id);
										} finally {
											db.close();
										}
										
										// update listadapter
										for (int i = 0; i < listAdapter.getItemsCount(); i++) {
											JSONObject json = listAdapter.getItem(i) ;
											if (json.has("msg_id")) {
												// Ids compare as strings, so order is lexicographic:
												// "10" sorts before "9".
												if (json.getString("msg_id").compareTo(last_msg_id) <= 0) {
													// Only messages the user sent are marked read.
													if (json.getString("msg_sender_id").equals(User.getUserIDX(getActivity()))) {
														json.put("msg_read", "Y");
													}
												}
											}
										}
										listAdapter.notifyDataSetChanged();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The flag clears after any success response, and a deferred report is
							// replayed once.
							isSendingMessageRead = false;
							if (isNeedMessageReadSend) {
								isNeedMessageReadSend = false;
								replyMessageRead();
							}
						}
						
						@Override
						public void onFailure(String response) {
							// Failure clears the in-flight flag but keeps any deferred request
							// pending for the next success.
							isSendingMessageRead = false;
						}
					}).addParam("msg_receiver_id", chatRoom.getReceiverIds()[0])
					.addParam("msg_room_id", chatRoom.getRoomId())
					.addParam("last_msg_id", last_msg_id)
					.get();
				}
			}
		} else {
			isNeedMessageReadSend = true;
		}
	}
	
	/**
	 * Removes the first item whose msg_id matches and refreshes at once, whatever the scroll
	 * position; an item without msg_id throws and ends the search.
	 */
	private void deleteMsg(String id) {
		try {
			JSONObject j;
			for (int i = 0; i < listAdapter.getItemsCount(); i++) {
				j = listAdapter.getItem(i);
				if (id.equals(j.getString("msg_id"))) {
					listAdapter.remove(j);
					listAdapter.notifyDataSetChanged();
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// ============================================================== 
	// MUSIC PLAY 정보 표시
	// ============================================================== 
	
	Runnable runnableCurrentSong;
	/**
	 * Created with the fragment, so posted runnables run on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * true updates the title, slides the banner in if hidden and schedules a hide after 12000 ms;
	 * each call cancels the last timer, so the 12 seconds count from the latest call. false only
	 * slides it out.
	 */
	private void displayCurrentSong(boolean display) {
		
		// Detached fragments skip all banner work, since animations need the activity.
		if (getActivity() == null) {
			return;
		}
		
		if (runnableCurrentSong != null) {
			handler.removeCallbacks(runnableCurrentSong);
			runnableCurrentSong = null;
		}
		
		if (display) {
			txtSongTitle.setText(current_song_artist + " - " + current_song_title);
			// Selecting the TextView lets a marquee-configured title scroll.
			txtSongTitle.setSelected(true);
			
			if (!current_song_displayed) {
				current_song_displayed = true;
				viewCurrentSong.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shary_slide_in_from_top);
				viewCurrentSong.startAnimation(anim);
			}
			
			runnableCurrentSong = new Runnable() {
				@Override
				public void run() {
					displayCurrentSong(false);
				}
			};
			handler.postDelayed(runnableCurrentSong, 12000);
		} else {
			if (current_song_displayed) {
				current_song_displayed = false;
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shary_slide_out_to_top);
				LinearLayout viewCurrentSong = (LinearLayout) getView().findViewById(R.id.viewCurrentSong);
				viewCurrentSong.startAnimation(anim);
			}
		}
	}
	
	/****************************************************************
	 * broadcast receiver
	 ****************************************************************/
	
	private void registerReceiver() {
		// broadcast receiver - 현재 수신자를 BradCastReceiver에 등록.
		if (mReceiver == null) {
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction("com.nortaria.android.message.new");
			theFilter.addAction("com.nortaria.android.message.read");
			theFilter.addAction("com.nortaria.android.message.delete");
			theFilter.addAction("com.nortaria.android.message.updated");
			
			theFilter.addAction("com.nortaria.android.music.current");
			theFilter.addAction("com.nortaria.android.music.playstatechanged");
			theFilter.addAction("com.nortaria.android.music.metachanged");
			theFilter.addAction("com.nortaria.android.streaming.connecting");
			
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Message actions react only when the room_id extra matches this room.
					if (intent.getAction().equals("com.nortaria.android.message.new")) {
						String roomId = intent.getStringExtra("room_id");
						if (roomId.equals(chatRoom.getRoomId())) {
							loadData(LoadMode.NEW);
						}
					} else if (intent.getAction().equals("com.nortaria.android.message.read") 
							|| intent.getAction().equals("com.nortaria.android.message.updated")) {
						String roomId = intent.getStringExtra("room_id");
						if (roomId.equals(chatRoom.getRoomId())) {
							loadData(LoadMode.UPDATE_DATA);
						}
					} else if (intent.getAction().equals("com.nortaria.android.message.delete")) {
						String roomId = intent.getStringExtra("room_id");
						String msg_id = intent.getStringExtra("msg_id");
						
						if (roomId.equals(chatRoom.getRoomId())) {
							deleteMsg(msg_id);
						}
					} else if (intent.getAction().equals("com.nortaria.android.music.current")) {
						// Not filtered by room: the notice is saved through chatRoom, then a NEW
						// load shows it.
						chatRoom.saveCurrentSongNotice(getActivity(), intent.getExtras());
						loadData(LoadMode.NEW);
					} else if (intent.getAction().equals("com.nortaria.android.music.metachanged")
							|| intent.getAction().equals("com.nortaria.android.music.playstatechanged")) {
						
						// Song fields are kept even when not shown; the banner changes only while
						// the bound music service reports playing.
						current_song_id = intent.getExtras().getLong("id");
						current_song_title = intent.getExtras().getString("track");
						current_song_artist = intent.getExtras().getString("artist");
						boolean isPlaying = intent.getExtras().getBoolean("playing");
						
						try {
							if (MusicUtils.sService != null
									&& MusicUtils.sService.isPlaying()) {
								displayCurrentSong(isPlaying);
							}
						} catch (RemoteException e) {}
					}
				}
			};
			// Only senders holding the app's signature permission, that is this app, reach the receiver.
			getActivity().registerReceiver(mReceiver, theFilter, Manifest.permission.BROADCAST, null);
		}
    }
	
	private void unregisterReceiver() {
		if (mReceiver != null) {
			// Nulling the field lets registerReceiver register again for the next view.
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
    }
	
}
