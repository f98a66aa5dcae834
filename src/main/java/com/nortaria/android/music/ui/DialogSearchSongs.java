/*
 * Full-screen dialog that lists songs and hands the one the user taps to an OnSongSelectListener
 * before closing. Each change in the toolbar search text is stored in keyword and restarts the
 * single loader. onCreateLoader then picks an all-songs loader for an empty keyword and a search
 * loader otherwise, and onLoadFinished copies the result into the adapter. Tapping a song whose
 * file path cannot be found purges it from favorites and recent songs and reloads instead of
 * selecting it. A receiver, registered once the activity exists and unregistered with the view,
 * reloads the list when a metatag-updated broadcast arrives.
 */
package com.nortaria.android.music.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;
import com.nortaria.android.loader.library.LibraryAllSongsLoader;
import com.nortaria.android.loader.library.LibrarySearchSongLoader;
import com.nortaria.android.models.Song;
import com.nortaria.android.music.adapter.ProfileSongAdapter;
import com.nortaria.android.utils.CommonUtils;

import java.util.List;

public class DialogSearchSongs extends DialogFragmentLightBase implements LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener{
	
	public interface OnSongSelectListener {
		void onSelected(Song song);
	}
	
	private static final int LOADER = 0;
	ProfileSongAdapter mAdapter;
	/**
	 * Set only through newInstance; when it is null, tapping an existing song just dismisses the
	 * dialog.
	 */
	OnSongSelectListener listener;
	ListView mListView;
	/**
	 * Starts empty so the first load, started in onCreate, lists every song.
	 */
	String keyword = "";
	BroadcastReceiver mBroadcastReceiver;
	
	public static DialogSearchSongs newInstance(OnSongSelectListener listener){
		DialogSearchSongs f = new DialogSearchSongs();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFullScreen(true);
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(LOADER, null, this);
		
		setLayoutResource(R.layout.listview);
		// Starts with no data; rows arrive only through onLoadFinished.
		mAdapter = new ProfileSongAdapter(getActivity(), null, R.layout.row_default_light, 3);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		hideButtons();
		mListView = (ListView)view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		getToolbar().setTitle(R.string.title_select_song);
		getToolbar().inflateMenu(R.menu.search_view);
		SearchView searchView = (SearchView)getToolbar().getMenu().findItem(R.id.menu_search_view).getActionView();
    	searchView.setQueryHint(getString(R.string.hint_search));
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling, since filtering already
                // happens on every keystroke.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                keyword = newText;
                search();
                return true;
            }
    	});
    	// Expands the first menu item, the search item inflated just above, so the field is open
    	// as soon as the dialog shows.
    	MenuItemCompat.expandActionView(getToolbar().getMenu().getItem(0));
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerReceiver();
		CommonUtils.setLogPageView(getActivity(), "/library/searchsongs");
	}
	
	@Override
	public void onDestroyView() {
		unregisterReceiver();
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Copies the arguments into the saved state, or adds nothing when there are none.
		outState.putAll(getArguments() != null ? getArguments() : new Bundle());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Song song = mAdapter.getItem(position);
		// A song with no local file is treated as stale: it is dropped from both stores and the
		// list is reloaded with the current keyword.
		if (LocalMusicInfoController.getFilePath(song.mSongId) == null) {
			Toast.makeText(getActivity(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT).show();
			FavoritesStore.getInstance(getActivity()).remove(song.mSongId);
			RecentSongStore.getInstance(getActivity()).remove(song.mSongId);
			getLoaderManager().restartLoader(LOADER, null, this);
		} else {
			if (listener != null) {
				listener.onSelected(mAdapter.getItem(position));
			}
			dismiss();
		}
	}
	

	@Override
	public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
		// For example, keyword "lo" builds LibrarySearchSongLoader with "lo", while clearing the
		// field back to "" returns to the full list.
		return keyword.equals("") ? new LibraryAllSongsLoader(getActivity()) : new LibrarySearchSongLoader(getActivity(), keyword);
	}

	@Override
	public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
		// Clears the old rows first, so an empty result leaves an empty list rather than stale
		// entries.
		mAdapter.unload();
		if (!data.isEmpty()) {
			mAdapter.setCount(data);
			for (Song song : data) {
				mAdapter.add(song);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Song>> loader) {
		mAdapter.unload();
	}
	
	private void search(){
		// Destroying first forces onCreateLoader to run again, so the new keyword is used instead
		// of the existing loader's.
		getLoaderManager().destroyLoader(LOADER);
		getLoaderManager().restartLoader(LOADER, null, this);
	}
	
	/**
	 * Scrolls to the top, pauses 10 ms, redraws, then reloads; onCreateLoader ignores the passed
	 * arguments and still uses keyword.
	 */
	public void refresh(){
		mListView.setSelection(0);
		SystemClock.sleep(10);
    	mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(LOADER, getArguments(), this);
	}

	private void registerReceiver(){
		// The guard keeps a second call from registering a duplicate receiver.
		if(mBroadcastReceiver == null){
	        IntentFilter theFilter = new IntentFilter();
	        theFilter.addAction("com.nortaria.android.metatag.updated");
	        mBroadcastReceiver = new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                if( intent.getAction().equals("com.nortaria.android.metatag.updated") ){
	                	refresh();
	                }
	            }
	        };
	        getActivity().registerReceiver(mBroadcastReceiver, theFilter);
		}
    }

    private void unregisterReceiver(){
    	if(mBroadcastReceiver != null){
    		getActivity().unregisterReceiver(mBroadcastReceiver);
    		// Clearing the field lets registerReceiver register a fresh one later.
    		mBroadcastReceiver = null;
		}
    }
}
