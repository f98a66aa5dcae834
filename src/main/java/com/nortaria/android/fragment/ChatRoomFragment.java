/*
 * A chat screen for one room: it lists the room's messages from the local Database, sends text,
 * YouTube, photo and music-share messages, and reacts to app broadcasts. onCreateView binds the
 * views and registers the receiver, and onViewCreated wires the listeners, builds the adapter and
 * runs the first load. Broadcasts and finished sends call loadData or deleteMsg, and loadData ends
 * by sending a read receipt through replyMessageRead. The scroll listener and loadData share
 * isTop, isBottom and hasNewData, so rows loaded while the user is away from the matching edge are
 * held back until that edge is reached. Player broadcasts drive a current-song banner that hides
 * itself after 12 seconds.
 */
package com.nortaria.android.fragment;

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
import com.nortaria.android.activity.ChatContainerActivity;
import com.nortaria.android.controller.chat.ChatMusicShareUIHelper;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.controller.task.TaskChatroomBadgeClearAndBroadcast;
import com.nortaria.android.controller.task.TaskMessageSend;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.ChatRoom;
import com.nortaria.android.models.Song;
import com.nortaria.android.service.MusicBroadcastReceiver;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ChatRoomFragment extends Fragment {

	/**
	 * Read from the arguments under "CHAT" in onCreate. getRoomId and most handlers dereference it
	 * without a null check, so the fragment is expected to come from newInstance.
	 */
	ChatRoom chatRoom = null;

	/**
	 * Non-null only between registerReceiver and unregisterReceiver, and the null checks in both
	 * keep the receiver registered at most once.
	 */
	private BroadcastReceiver mReceiver = null;

	ListView listView;
	private ListAdapter listAdapter;
	/**
	 * The "load previous" row that loadData adds while hasMoreData is set. The margin header is
	 * always added first, so a header count above 1 means this row is attached.
	 */
	View headerView;

	EditText txtMessage;
	ImageButton btnSend;
	ImageButton btnAttach;

	ImageButton btnYoutube;
	ImageButton btnMusic;
	ImageButton btnPhoto;
	ImageButton btnCamera;
	ImageButton btnFacebook;

	LinearLayout viewAttach;

	LinearLayout viewCurrentSong;
	TextView txtSongTitle;
	Button btnStreamShare;

	Database db;
	/**
	 * Set by INIT and MORE loads when the query returned more than LIST_COUNT_INIT rows.
	 */
	boolean hasMoreData = false;
	/**
	 * True when the adapter holds rows whose notifyDataSetChanged was deferred. The scroll
	 * listener flushes them when the list reaches the matching edge.
	 */
	boolean hasNewData = false;

	/**
	 * Maintained by the scroll listener. loadData reads it to decide whether NEW rows are shown at
	 * once or deferred.
	 */
	boolean isBottom = false;
	boolean isTop;

	/**
	 * Guards loadData against nested calls. It is cleared at the end of loadData, before the read
	 * receipt is sent.
	 */
	boolean isLoading = false;

	/**
	 * isSendingMessageRead is true while a read-receipt request is in flight.
	 * isNeedMessageReadSend records that another receipt was asked for while sending was not
	 * allowed.
	 */
	boolean isSendingMessageRead = false;
	boolean isNeedMessageReadSend = false;

	boolean isPaused = false;

	boolean isDestroyed;

	boolean isKeyboardShown;

	/**
	 * Page size. The INIT and MORE queries ask for one extra row, 31, so the surplus row reveals
	 * whether older history exists.
	 */
	final int LIST_COUNT_INIT = 30;

	ChatMusicShareUIHelper chatMusicShareUIHelper;

	private boolean isVisible = false;

	/**
	 * The current-song fields are filled from player broadcasts or, in onResume, from
	 * MusicBroadcastReceiver's static state. btnStreamShare shares them as they stand.
	 */
	private long current_song_id = -1;
	private String current_song_artist = "";
	private String current_song_title = "";
	private boolean current_song_displayed = false;
	/**
	 * The pending task that hides the song banner. It is cancelled before a new one is posted and
	 * in onDestroyView.
	 */
	Runnable runnableCurrentSong;

	boolean isLive = false;

	/**
	 * INIT loads the newest page. MORE prepends an older page. NEW appends rows after the last
	 * loaded one. UPDATE_DATA clears the list and reloads from the first loaded row.
	 */
	private enum LoadMode {
		INIT,
		MORE,
		NEW,
		UPDATE_DATA,
	}

	/**
	 * Bound to the thread that creates the fragment and used only for the banner timeout.
	 */
	Handler handler = new Handler();

	/**
	 * Passes the room through the arguments bundle, which onCreate reads back under the same key.
	 */
	public static ChatRoomFragment newInstance(ChatRoom chat) {
		ChatRoomFragment f = new ChatRoomFragment();
		Bundle args = new Bundle();
		args.putParcelable("CHAT", chat);
		f.setArguments(args);
		return f;
	}

	public ChatRoomFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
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

		// Reset here because onDestroyView sets it, and the same instance can create its view
		// again.
		isDestroyed = false;

		db = Database.getInstance(getActivity());

		listView = (ListView) v.findViewById(R.id.list);
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		// Added before any other header, so the header count starts at 1. loadData relies on this
		// when it adds or removes the "previous" row.
		View headerView_margin = inflater.inflate(R.layout.header_chat_margin, null);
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

		// Registration lasts from view creation to onDestroyView, so broadcasts are handled only
		// while the views exist.
		registerReceiver();

		return v;
	}

	/**
	 * Shared by the five attach buttons. Each branch logs an event and starts its picker, and the
	 * panel is then closed.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.equals(btnYoutube)) {
				CommonUtils.setLogEvent(getContext(), "chat", "attach", "youtube");
				NaviUtils.showDialog(getActivity(), DialogFragmentWrapper.DialogStyle.TRANSPARENT_FULL, "YOUTUBE", "", new FragmentYoutubeSearch.YoutubeSearchListener() {
					@Override
					public void onSelected(String id, String title, String thumb_url) {
						try {
							JSONObject j = new JSONObject();
							j.put("id", id);
							j.put("thumb_url", thumb_url);
							// A YouTube pick becomes a type "2" message: the title goes in as text
							// and a JSON object with id and thumb_url goes in as data.
							sendMessage("", "2", title, "", j.toString());
							showHideAttachView(false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else if (v.equals(btnMusic)) {
				CommonUtils.setLogEvent(getContext(), "chat", "attach", "music share");
				NaviUtils.showMusicSearchDialog(getActivity(), FragmentLibrarySongSelector.Mode.SINGLE, new FragmentLibrarySongSelector.OnSongSelectListener() {
					@Override
					public void onSelected(List<Song> item) {
						// The selector runs in SINGLE mode, so only the first selected song is
						// shared.
						Song s = item.get(0);
						MusicShareHelper.newInstance(getActivity()).share(chatRoom, s.mSongId, s.mSongName, s.mArtistName, false);
					}
				});
			} else if (v.equals(btnPhoto)) {
				CommonUtils.setLogEvent(getContext(), "chat", "attach", "gallery photo");
				attachPhoto("GALLERY");
			} else if (v.equals(btnFacebook)) {
				CommonUtils.setLogEvent(getContext(), "chat", "attach", "facebook photo");
				attachPhoto("FACEBOOK");
			} else if (v.equals(btnCamera)) {
				CommonUtils.setLogEvent(getContext(), "chat", "attach", "camera");
				attachPhoto("CAMERA");
			}

			// Runs for every branch, so the panel closes as soon as a picker is opened, before any
			// selection is made.
			showHideAttachView(false);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		btnYoutube.setOnClickListener(clickListener);
		btnMusic.setOnClickListener(clickListener);
		btnPhoto.setOnClickListener(clickListener);
		btnCamera.setOnClickListener(clickListener);
		btnFacebook.setOnClickListener(clickListener);

		// The helper is started in onResume and stopped in onPause.
		chatMusicShareUIHelper = new ChatMusicShareUIHelper(getActivity(), chatRoom.getRoomId(), view.findViewById(R.id.viewMusicSharePlay));

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is cleared even when the input is blank. Input that trims to empty
				// sends nothing, and anything else goes out as a type "1" message.
				String msg_text = txtMessage.getText().toString().trim();
				txtMessage.setText("");
				if (!msg_text.equals("")) {

					CommonUtils.setLogEvent(getContext(), "chat", "send message", null);

					sendMessage("", "1", msg_text, "", "");
				}
			}
		});

		btnStreamShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MusicShareHelper.newInstance(getActivity()).share(chatRoom, current_song_id, current_song_title, current_song_artist, false);
			}
		});

		btnAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true toggles the panel, so this button both opens and closes it.
				showHideAttachView(true);
			}
		});

		// The adapter is built here but attached to the list only during the first loadData.
		listAdapter = new ListAdapter(getActivity(), ListAdapter.ListMode.CHAT, chatRoom);

		listView.setDividerHeight(CommonUtils.getPixelSize(getActivity(), 10));
		listView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The list counts as at the bottom when no rows are visible, when all rows are
				// visible, or when the last row is visible. For example, with 40 rows, first 32
				// and 8 visible, 32 + 8 = 40. ALWAYS_SCROLL keeps new rows pinned into view.
				if (visibleItemCount == 0 || visibleItemCount == totalItemCount || firstVisibleItem + visibleItemCount == totalItemCount) {
					// 다 보이는 상태에서는 항상 bottom으로 취급한다.
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

					// Rows deferred while scrolled up are flushed now, stacked from the bottom so
					// the view stays at the end.
					if (hasNewData) {
						listView.setStackFromBottom(true);
						listAdapter.notifyDataSetChanged();
						hasNewData = false;
					}

					isTop = false;
					isBottom = true;

				} else if (visibleItemCount > 0 && firstVisibleItem == 0) {

					// At the top, auto-scroll is off and stacking starts from the top, so older
					// rows prepended by MORE do not pull the view down.
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					listView.setStackFromBottom(false);

					// hasNewData인 경우에는 listAdapter.notifyDataSetChanged해주어야 한다.
					// 그래야 bottom쪽 list에 setStackFromBottom(false)을 적용받게 된다.
					if (hasNewData) {
						listAdapter.notifyDataSetChanged();
						hasNewData = false;
					}

					isTop = true;
					isBottom = false;

				} else {
					// In the middle, auto-scroll is off and both flags are false, so loadData
					// defers notifying for MORE and NEW.
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

					isBottom = false;
					isTop = false;
				}
			}
		});

		// The root view must be focusable for the key listener to receive the back key.
		getView().setFocusableInTouchMode(true);
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only to close an open attach panel. Otherwise it passes on to
				// the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK && viewAttach.getVisibility() == View.VISIBLE) {
					showHideAttachView(false);
					return true;
				} else {
					return false;
				}
			}
		});

		// Runs synchronously on the main thread and reads the database before the view is shown.
		loadData(LoadMode.INIT);
	}

	@Override
	public void onDestroyView() {

		// 화면이 보이고 있는 채팅방이면 안읽은 카운트를 0으로 만든다.
		if (isVisible) {
			// Clears the badge on the thread pool, so it can run alongside other AsyncTasks.
			new TaskChatroomBadgeClearAndBroadcast(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatRoom.getRoomId());
		}

		// Checked by the read-receipt callback, which can arrive after the view is gone.
		isDestroyed = true;

		unregisterReceiver();

		// Cancels the pending hide so it never calls getView on a destroyed view.
		if (runnableCurrentSong != null) {
			handler.removeCallbacks(runnableCurrentSong);
			runnableCurrentSong = null;
		}
		// Reset so the next displayCurrentSong(true) replays the slide-in.
		current_song_displayed = false;

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// While paused, replyMessageRead only flags a pending receipt.
		isPaused = true;

		chatMusicShareUIHelper.stop();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		chatMusicShareUIHelper.start();

		isPaused = false;

		// Restores the banner from the player's static state, which starts a fresh 12-second
		// timeout.
		if (MusicBroadcastReceiver.mPlayerIsPlaying) {
			current_song_id = MusicBroadcastReceiver.mCurrentSongId;
			current_song_artist = MusicBroadcastReceiver.mCurrentSongArtist;
			current_song_title = MusicBroadcastReceiver.mCurrentSongTitle;
			displayCurrentSong(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("CHAT", chatRoom);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible gates read receipts and the badge clear in onDestroyView.
		isVisible = isVisibleToUser;

		// The hint can arrive before the view exists. In that case nothing is done here, and the
		// first load's replyMessageRead covers the receipt.
		if (isVisibleToUser && getView() != null) {

			// 안읽은 카운트를 0으로 만든다.
			new TaskChatroomBadgeClearAndBroadcast(getActivity()).execute(chatRoom.getRoomId());

			// Sends the receipt now, or flags it if a send is in flight or the fragment is paused.
			replyMessageRead();

			// fragment를 switch하는데 소프트키보드가 보이고 있는 상태면...
			// 텍스트 필드에 포커스를 주어서 소프트키보드가 바로 보이도록 지원한다.
			if (ChatContainerActivity.isKeyboardShow) {
				txtMessage.requestFocus();
			}
		}
	}

	/**
	 * show=true toggles the panel and swaps the attach icon to match. show=false always closes it.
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
		} else {
			btnAttach.setImageResource(R.drawable.btn_chat_attach);
			viewAttach.setVisibility(View.GONE);
		}
	}

	private void attachPhoto(String mode) {
		// The mode string picks the source: "GALLERY", "FACEBOOK" or "CAMERA".
		DialogPhotoSelector.newInstance(mode, 1024, 1024, -1, -1, false, new DialogPhotoSelector.PhotoSelectorListener() {

			@Override
			public void onSelected(Bitmap bitmap) {

				// The local id is used both as the file name ("<local_id>.jpg") and as msg_id. The
				// result goes out as a type "3" message whose msg_file is the saved file's URI. If
				// saving returns null, nothing is sent, though the panel still closes.
				String local_id = ChatRoom.getMessageLocalId(getActivity());

				Uri u = BitmapUtils.saveBitmapToFile(bitmap, local_id + ".jpg");

				if (u != null) {
					sendMessage(local_id, "3", "", u.toString(), "");
				}

				showHideAttachView(false);
			}
		}).show(getActivity().getSupportFragmentManager(), "photo_selector");
	}

	private void loadData(LoadMode mode) {
		// Calls made while a load is running return without loading.
		if (isLoading)
			return;

		isLoading = true;

		// Hold the msg_idx of the first and last loaded rows. They stay 0 for INIT or an empty
		// list. For example, with rows 101..130, NEW passes 130 and MORE passes 101 to their
		// queries.
		Long last = 0L;
		Long first = 0L;

		if ((mode.equals(LoadMode.NEW) || mode.equals(LoadMode.MORE) || mode.equals(LoadMode.UPDATE_DATA)) && listAdapter.getItemsCount() > 0) {

			try {
				last = listAdapter.getItem(listAdapter.getItemsCount() - 1).getLong("msg_idx");
				first = listAdapter.getItem(0).getLong("msg_idx");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// This local instance shadows the field. open and close are paired through the finally
		// block.
		Database db = Database.getInstance(getActivity());
		db.open();
		Cursor c = null;
		try {
			if (mode == LoadMode.INIT) {
				// Requests LIST_COUNT_INIT + 1 = 31 rows, one more than a page.
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_INIT), new String[] { User.getUserIDX() + "", chatRoom.getRoomId(), (LIST_COUNT_INIT + 1) + "" });
			} else if (mode == LoadMode.NEW) {
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_NEW), new String[] { User.getUserIDX() + "", chatRoom.getRoomId(), last.toString() });
			} else if (mode == LoadMode.MORE) {
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_MORE), new String[] { User.getUserIDX() + "", chatRoom.getRoomId(), first.toString(), (LIST_COUNT_INIT + 1) + "" });
			} else if (mode == LoadMode.UPDATE_DATA) {
				// 업데이트 되었다는 것은 first보다 작은 data는 update될수 없다는 것이다.
				listAdapter.clear();
				// The list is cleared just above, then refilled with every row from first onward,
				// so changed read states replace the old copies.
				c = db.getList(Database.getQuery(Database.Query.CHATVIEW_UPDATE_DATA), new String[] { User.getUserIDX() + "", chatRoom.getRoomId(), first.toString() });
			}

			// Section data is cleared while rows change and rebuilt by refreshSection once the
			// cursor is closed.
			listAdapter.clearSection();

			// Each row becomes a JSONObject keyed by column name, with every value read as a
			// string. An empty cursor skips this block, so hasMoreData and the header stay as they
			// were.
			if (c.moveToFirst()) {
				try {
					do {
						JSONObject js = new JSONObject();
						for (int i = 0; i < c.getColumnCount(); i++) {
							js.put(c.getColumnName(i), c.getString(i));
						}

						if (mode == LoadMode.INIT || mode == LoadMode.NEW || mode == LoadMode.UPDATE_DATA) {
							listAdapter.add(js);
						} else if (mode == LoadMode.MORE) {
							// Each row is inserted at index 0, so the last cursor row ends up
							// first in the list.
							listAdapter.insert(js, 0); // 항상 0에다 넣어주어야 한다.
						}
					} while (c.moveToNext());

					// With 31 rows, 31 > 30, so the surplus item at index 0 is dropped and
					// hasMoreData is set. With 12 rows it is cleared. NEW and UPDATE_DATA keep the
					// previous value.
					if (mode == LoadMode.INIT || mode == LoadMode.MORE) {
						if (c.getCount() > LIST_COUNT_INIT) {
							listAdapter.remove(listAdapter.getItem(0));
							hasMoreData = true;
						} else {
							hasMoreData = false;
						}
					}

					if (hasMoreData) {
						// header뷰를 안붙였다면 붙인다.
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
						// hasMoreData가 아닌 경우라면 header뷰를 제거하는 작업을 해준다.
						if (listView.getHeaderViewsCount() > 1) {
							listView.removeHeaderView(headerView);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (c != null)
				c.close();
			db.close();
		}

		listAdapter.refreshSection();

		// The adapter is attached on the first load, and later loads reuse it.
		if (listView.getAdapter() == null) {
			listView.setAdapter(listAdapter);
		}

		// INIT and UPDATE_DATA always refresh. MORE refreshes only at the top and NEW only at the
		// bottom. Otherwise hasNewData hands the refresh to the scroll listener.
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

		// Cleared before replyMessageRead, which can finish synchronously and trigger nothing
		// further here.
		isLoading = false;

		if (mode == LoadMode.INIT || mode == LoadMode.NEW) {
			// 오픈채팅에서 불린다고 하더라도 아무 로직이 처리되지 않아서 상대편이 읽었다는 메시지가 나타나지 않는다.
			replyMessageRead();
		}
	}

	/**
	 * Runs TaskMessageSend on the thread pool. Types used here are "1" for text, "2" for YouTube
	 * and "3" for a photo.
	 */
	private void sendMessage(String msg_id, String msg_type, String msg_text, String msg_file, String msg_data) {
		new TaskMessageSend(getActivity(), chatRoom, msg_id, msg_type, msg_text, msg_file, msg_data, new TaskMessageSend.OnMessageSendListener() {
			@Override
			public void onMessageSent() {
				// The callback can fire after the fragment is removed. isAdded skips the reload
				// then, because loadData needs the activity.
				if (isAdded()) {
					loadData(LoadMode.NEW);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void replyMessageRead() {
		// 전송 중이거나 화면이 보이지 않으면 나중에 다시 보내도록 표시만 해둔다.
		if (isSendingMessageRead || isPaused || !isVisible) {
			isNeedMessageReadSend = true;
			return;
		}

		// Only one-to-one rooms send receipts. A null id from the database means there is nothing
		// new to report.
		if (!chatRoom.isGroupChat()) {
			String last_msg_id = Database.getInstance(getActivity()).getLastMessageReadIdToSend(chatRoom.getRoomId());
			if (last_msg_id != null) {

				// Set before the request and cleared in both callbacks, so a second call meanwhile
				// only flags a pending receipt.
				isSendingMessageRead = true;

				// A GET to url_message_read carrying the first receiver id, the room id and the
				// last message id to report.
				new HttpRequest<>(getActivity(), R.string.url_message_read, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject root) {
						try {
							// On status 200 the server's last_msg_id is stored. Rows are updated
							// only while the view still exists.
							if (root.getInt("status") == 200) {
								String last_msg_id = root.getString("last_msg_id");
								if (!isDestroyed) {
									Database db = Database.getInstance(getActivity());
									db.open();
									try {
										db.updateMessageRead(chatRoom.getRoomId(), User.getUserIDX(), last_msg_id);
									} finally {
										db.close();
									}
									// 읽음처리를 해주고, message_read에다 저장을 한다.
									for (int i = 0; i < listAdapter.getItemsCount(); i++) {
										JSONObject json = (JSONObject) listAdapter.getItem(i);
										if (json.has("msg_id")) {
											// msg_id strings are compared with String.compareTo,
											// which is lexicographic. Rows at or before
											// last_msg_id that the current user sent are marked
											// read.
											if (json.getString("msg_id").compareTo(last_msg_id) <= 0 && json.getString("msg_sender_id").equals(User.getUserIDX())) {
												json.put("msg_read", "Y");
											}
										}
									}
									listAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Cleared after any success response, whatever its status, and then a
						// flagged receipt is sent.
						isSendingMessageRead = false;

						if (isNeedMessageReadSend) {
							isNeedMessageReadSend = false;
							replyMessageRead();
						}
					}

					@Override
					public void onFailed() {
						// On failure a flagged receipt stays pending until a later successful
						// send.
						isSendingMessageRead = false;
					}
				}).addParam("msg_receiver_id", chatRoom.getReceiverIds()[0]).addParam("msg_room_id", chatRoom.getRoomId()).addParam("last_msg_id", last_msg_id).get();
			}
		}
	}

	/**
	 * Scans for the first row whose msg_id matches, removes it and refreshes. With no match the
	 * list is unchanged.
	 */
	private void deleteMsg(String id) {
		try {
			for (int i = 0; i < listAdapter.getItemsCount(); i++) {
				JSONObject j = listAdapter.getItem(i);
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

	/**
	 * Each call first cancels any pending hide. display=true sets the text, slides the banner in
	 * if it is hidden and schedules a hide after 12000 ms, so repeated calls restart the timer.
	 * display=false slides it out if it is shown.
	 */
	private void displayCurrentSong(boolean display) {

		if (getActivity() == null)
			return;

		if (runnableCurrentSong != null) {
			handler.removeCallbacks(runnableCurrentSong);
			runnableCurrentSong = null;
		}

		if (display) {

			txtSongTitle.setText(current_song_artist + " - " + current_song_title);
			txtSongTitle.setSelected(true);

			if (!current_song_displayed) {
				current_song_displayed = true;
				viewCurrentSong.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shary_slide_in_from_top);
				viewCurrentSong.startAnimation(anim);
			}

			runnableCurrentSong = new Runnable() {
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

	/**
	 * Listens for eight actions. The message actions act only when room_id matches this room.
	 * music.current saves a song notice on the room and loads NEW rows. The player actions update
	 * the current-song fields.
	 */
	private void registerReceiver() {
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

					if (intent.getAction().equals("com.nortaria.android.message.new")) {
						String roomId = intent.getStringExtra("room_id");
						if (roomId.equals(chatRoom.getRoomId())) {
							loadData(LoadMode.NEW);
						}
					} else if (intent.getAction().equals("com.nortaria.android.message.read") || intent.getAction().equals("com.nortaria.android.message.updated")) {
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

						chatRoom.saveCurrentSongNotice(getActivity(), intent.getExtras());
						loadData(LoadMode.NEW);

					} else if (intent.getAction().equals("com.nortaria.android.music.metachanged") || intent.getAction().equals("com.nortaria.android.music.playstatechanged")) {

						current_song_id = intent.getExtras().getLong("id");
						current_song_title = intent.getExtras().getString("track");
						current_song_artist = intent.getExtras().getString("artist");
						// The banner is updated only when the music service exists and reports
						// playing. RemoteException is ignored, which leaves the banner as it is.
						boolean isPlaying = intent.getExtras().getBoolean("playing");

						try {
							if (MusicUtils.sService != null && MusicUtils.sService.isPlaying()) {
								displayCurrentSong(isPlaying);
							}
						} catch (RemoteException e) {
						}
					}
				}
			};

			// Only senders holding the app's signature permission, that is this app, reach the receiver.
			getActivity().registerReceiver(mReceiver, theFilter, Manifest.permission.BROADCAST, null);
		}
	}

	/**
	 * Clearing the field lets a recreated view register again.
	 */
	private void unregisterReceiver() {
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

}
