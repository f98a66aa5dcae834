package com.nortaria.android.music.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.loader.library.LibraryFolderListLoader;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.music.adapter.FolderAdapter;
import com.nortaria.android.widget.SHListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list view representation of all Folders.
 *
 */
public class FragmentFolderList extends Fragment implements LoaderManager.LoaderCallbacks<List<BaseRecyclerViewItemModel>>, 
		AdapterView.OnItemClickListener, MainActivity.OnScrollObserverListener {
	
	private final static int LOADER = 0;
	private final static int FOLDER_REQUEST = 31;

    private FolderAdapter mAdapter;
	private SHListView mListView;
	private AbsListView.OnScrollListener mOnScrollListener;
	private int mScrollTopHeight = 0;

	public static FragmentFolderList newInstance() {
		FragmentFolderList f = new FragmentFolderList();

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter outlives the view, so a recreated list in onViewCreated shows the rows
		// already loaded.
		mAdapter = new FolderAdapter(getActivity(), R.layout.row_default_submenu_light);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listview_custom, container, false);
		return v;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (SHListView) view.findViewById(R.id.list);
        // The spacing and the scroll listener are applied only here, so values pushed by the
        // activity after the view exists take effect on the next view creation.
        if (mScrollTopHeight > 0) mListView.addTopSpace(mScrollTopHeight);
        if (mOnScrollListener != null) mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setFastScrollEnabled(true);

        registerReceiver();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		// The loader takes no arguments; LibraryFolderListLoader needs only the activity.
		getLoaderManager().initLoader(LOADER, null, this);
	}

	@Override
	public void onDestroyView() {
        unregisterReceiver();
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Subtracts the list's header views so the position indexes the adapter; with one header,
		// tapping position 3 opens folder 2.
		Folder folder = mAdapter.getItem(position - ((ListView) adapterView).getHeaderViewsCount());
        DialogFolderSongs.newInstance(folder).show(getActivity().getSupportFragmentManager(), "folder_songs");
	}

	@Override
	public Loader<List<BaseRecyclerViewItemModel>> onCreateLoader(int id, Bundle args) {
		return new LibraryFolderListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<BaseRecyclerViewItemModel>> loader, List<BaseRecyclerViewItemModel> items) {
		// The loader may put a section of recent folders with headers first; the folders after
		// the last header are the whole list.
		List<Folder> data = new ArrayList<Folder>();
		// Each non-folder item empties the collected folders, so for items [header, A, header, B,
		// C] only B and C remain.
		for (BaseRecyclerViewItemModel item : items) {
			if (item instanceof Folder) {
				data.add((Folder) item);
			} else {
				data.clear();
			}
		}
		// The current rows are replaced by the result, so an empty one clears them.
		mAdapter.unload();
		if (!data.isEmpty()) {
			for (Folder folder : data) {
				mAdapter.add(folder);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<BaseRecyclerViewItemModel>> loader) {
        mAdapter.unload();
	}
	
	public void restartLoader() {
		// Discards the current load and reloads with no arguments; the new rows replace the old
		// ones in onLoadFinished.
		getLoaderManager().restartLoader(LOADER, null, this);
	}

	BroadcastReceiver broadcastReceiver;

	// No broadcasts are observed by this list.
	private void registerReceiver() {
	}

	private void unregisterReceiver() {
		if (broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

    @Override
    public void setScrollListener(AbsListView.OnScrollListener listener) {
        // Only stored here; it reaches the list the next time the view is created.
        mOnScrollListener =listener;
    }

    @Override
    public void onDirectionChanged(boolean isScrollDown) {
    }

    @Override
    public void setScrollTopHeight(int height) {
        // Only stored here; a value above 0 adds top space when the view is next created, and 0
        // adds none.
        mScrollTopHeight = height;
    }
}
