/*
 * Shows server search matches for a local song's title and artist, and lets the signed-in user
 * pick one or open a new-entry form. getParams sends the title and artist from the arguments to
 * the search URL, and the base list fragment loads the results into the adapter. Tapping a row
 * stores its index in the adapter and rebuilds the options menu, which offers save only while a
 * row is selected. Saving reads music_id from the chosen JSON row, stores it on the activity's
 * LocalMusic and reports both ids through MusicRegisterActivity.sendResult.
 */
package com.nortaria.android.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MusicRegisterActivity;
import com.nortaria.android.activity.base.BaseFragmentActivity;
import com.nortaria.android.adapters.MusicRegisterMatchedListAdapter;
import com.nortaria.android.adapters.base.BaseArrayAdapter;
import com.nortaria.android.fragment.base.HttpListFragmentBase;
import com.nortaria.android.models.LocalMusic;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMusicRegisterMatchList extends HttpListFragmentBase {
	private MusicRegisterMatchedListAdapter mAdapter;
	private long mSongId;
	private String mTitle,mArtist;
	private View mHeaderView;
	
	/**
	 * Packs the song id, title and artist into the arguments bundle so they come back with the
	 * fragment when it is recreated.
	 */
	public static FragmentMusicRegisterMatchList newInstance(long song_id,String title, String artist) {
		FragmentMusicRegisterMatchList f = new FragmentMusicRegisterMatchList();
		Bundle b = new Bundle();
		b.putLong("SONG_ID", song_id);
		b.putString("TITLE", title);
		b.putString("ARTIST", artist);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if(b != null) {
			mSongId = b.getLong("SONG_ID");
			mTitle = b.getString("TITLE");
			mArtist = b.getString("ARTIST");
		}
		// The header sits at list position 0, so each data row appears one position after its
		// adapter index, and the click handler below accounts for this.
		mHeaderView = addHeaderView(R.layout.header_music_register_addnew,null, true);
		mHeaderView.findViewById(R.id.btnAddNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseFragmentActivity)getActivity()).setContentFragment(FragmentMusicRegisterForm.newInstance());
			}
		});
	}
	
	@Override
	protected boolean isNeedLogin() {
		return true;
	}
	
	@Override
	protected BaseArrayAdapter getAdapter() {
		mAdapter = new MusicRegisterMatchedListAdapter(getActivity(), R.layout.row_music_search);
		return mAdapter;
	}

	@Override
	protected String getUrl() {
		return getString(R.string.url_music_search);
	}

	@Override
	protected Bundle getParams() {
		Bundle b = new Bundle();
		b.putString("title", mTitle);
		b.putString("artist",mArtist);
		return b;
	}
	
	protected void onContentViewCreated() {
		super.onContentViewCreated();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Removes the header offset. A tap on position 3 selects adapter item 2, while a
				// tap on the header gives -1, which the menu and save checks treat as no
				// selection.
				mAdapter.setSelectedIndex(position-1);
				mAdapter.notifyDataSetChanged();
				// Makes onCreateOptionsMenu run again so the save action appears or disappears to
				// match the new selection.
				getActivity().supportInvalidateOptionsMenu();
			}
		});
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.title_music_matched_list);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(mAdapter.getSelectedIndex() >= 0) {
			inflater.inflate(R.menu.save, menu);
		}else {
			menu.clear();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.action_save :
				saveSongMatch();
				break;
			default :
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	private void saveSongMatch() {
		// The cast below requires the host activity to be MusicRegisterActivity.
		if(mAdapter.getSelectedIndex() >= 0) {
			LocalMusic song = ((MusicRegisterActivity)getActivity()).getLocalMusic();
			JSONObject json = (JSONObject)mAdapter.getItem(mAdapter.getSelectedIndex());
			try {
				// If a row has no numeric music_id, this throws. The error is only logged, and
				// nothing is saved or sent.
				long matched_id = json.getLong("music_id");
				song.saveMatchedRemoteSongId(matched_id);
				((MusicRegisterActivity)getActivity()).sendResult(song.getId(),matched_id);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

}
