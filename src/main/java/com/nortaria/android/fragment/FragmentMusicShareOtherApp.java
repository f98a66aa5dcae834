/*
 * Creates a web link for one local song and lets the signed-in user send it through another app or
 * copy it to the clipboard. Once the content view exists, LocalMusicInfoController loads the song
 * named by the argument id. Its callback then requests a link from the server with the song's id,
 * title, artist and file size. The returned link fills a text view, and either button then closes
 * this fragment through HomeActivity. A flag set by those actions also makes onStart close the
 * fragment if it becomes visible again.
 */
package com.nortaria.android.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMusicShareOtherApp extends ToolbarFragmentBase implements LocalMusicInfoController.OnLocalMusicLoadListener {
	private long mSongId;
	private LocalMusic mLocalMusic;
	private LocalMusicInfoController mLocalMusicInfoController;
	private TextView mTxtShareLink;
	private Button mBtnSendLink,mBtnCopyLink;
	private boolean isNeedToFinish = false;	//특정 action 이후 메인페이지로 자동으로 닫기위한 변수.
	
	
	public static synchronized FragmentMusicShareOtherApp newInstance(long song_id) {
		FragmentMusicShareOtherApp f = new FragmentMusicShareOtherApp();
		Bundle b = new Bundle();
		b.putLong("SONG_ID", song_id);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonUtils.setLogPageView(getActivity(), "/webshare/createlink");
		
		// Arguments are read without a null check, so this fragment must be created through
		// newInstance.
		mSongId = getArguments().getLong("SONG_ID");
		
		// The controller reports back through onMusicInfoLoaded on this fragment after load is
		// called.
		mLocalMusicInfoController = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
		
		isNeedToFinish = false;
	}
	
	@Override
	protected boolean isNeedLogin() {
		return true;
	}
	
	@Override
	protected int onGetContentLayout() {
		return R.layout.fragment_share_music_with_app;
	}

	@Override
	protected void onContentViewCreated() {
		super.onContentViewCreated();
		
		mTxtShareLink = (TextView)getView().findViewById(R.id.txtShareLink);
		
		mBtnSendLink = (Button)getView().findViewById(R.id.btnSendLink);
		mBtnCopyLink = (Button)getView().findViewById(R.id.btnCopyLink);
		
		mBtnSendLink.setOnClickListener(onClickListener);
		mBtnCopyLink.setOnClickListener(onClickListener);
		
		// Loading starts only after the text view and buttons are bound, so the link request that
		// follows always has views to fill.
		mLocalMusicInfoController.load(mSongId);
	}
	
	@Override
	protected String onSetTitle() {
		return getString(R.string.title_share_via_other);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Closes the fragment again if it restarts after a send or copy action has already set the
		// flag.
		if(isNeedToFinish) {
			close();
		}
	}

	@Override
	public void onMusicInfoLoaded(LocalMusic song) {
		mLocalMusic = song;
		
		// If the song finishes loading while the fragment is detached or inactive, no link is
		// requested here.
		if(isAdded() && isActive()) {
			createShareLink();
		}
	}
	
	@Override
	protected void onRetryClicked() {
		createShareLink();
	}
	
	private void createShareLink() {
		showLoadingView();
		new HttpRequest<JSONObject>(getActivity(), R.string.url_web_share_create, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject root) {
				// A response that arrives after detach or while inactive is dropped, so no view is
				// touched.
				if(isAdded() && isActive()) {
					try {
						String link = root.getString("link");
						
						mTxtShareLink.setText(link);
						
						showContentView();
					}catch(JSONException e) {
						// A response without a link string shows the same error view as a failed
						// request.
						showErrorView();
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailed() {
				if(isAdded() && isActive()) {
					showErrorView();
				}
			}
		})
		.addParam("song_id", mSongId)
		.addParam("title",mLocalMusic.getTitleWithUnknown())
		.addParam("artist", mLocalMusic.getArtistWithUnknown())
		.addParam("size", mLocalMusic.getFileSize())
		.get();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.equals(mBtnSendLink)) {
				shareLink();
			}else if(v.equals(mBtnCopyLink)) {
				copyLink();
			}
		}
	};
	
	private void shareLink() {
		// The message is the formatted share text, then a blank line, then the link as it appears
		// in the text view from the last successful request.
		String msg = getString(R.string.format_music_share, User.getUserName(),mLocalMusic.getTitleWithUnknown(),mLocalMusic.getArtistWithUnknown());
		msg += "\n\n" + mTxtShareLink.getText();
		
		isNeedToFinish = true;
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		// The chooser starts before close(), so the fragment is removed while the other app's
		// picker is on screen.
		startActivity(Intent.createChooser(sendIntent, "Choose"));
	
		close();
	}
	
	private void copyLink() {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData clip = ClipData.newPlainText("share link", mTxtShareLink.getText()); 
		clipboard.setPrimaryClip(clip);

		isNeedToFinish = true;
		
		Toast.makeText(getActivity(), R.string.msg_link_copied, Toast.LENGTH_SHORT).show();
		
		// The host activity must be HomeActivity, because close() casts to it.
		close();
	}
	
	private void close() {
		((HomeActivity)getActivity()).closeTopContentFragment();
	}
}
