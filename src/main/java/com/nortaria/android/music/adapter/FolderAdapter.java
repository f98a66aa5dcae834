/*
 * Shows Folder items as rows, with the folder name as the title and a subtitle made of the song
 * count and the parent path. The submenu button opens a PopupmenuFolder built when it is tapped.
 * If the artwork-download item is picked, an image search opens for that folder's name, and the
 * chosen full image is applied to the whole folder through ArtworkBulkUpdater. The context is cast
 * to HomeActivity on that path, so it must be one.
 */
package com.nortaria.android.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.data.DataHolder;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.popupmenu.PopupmenuFolder;
import com.nortaria.android.models.Folder;
import com.nortaria.android.utils.NaviUtils;

import java.io.File;

public class FolderAdapter extends ArrayAdapter<Folder> {


	private final int mLayoutId;

	private static final int VIEW_TYPE_COUNT = 1;

	private DataHolder[] mData;

	private Context mContext;

	public FolderAdapter(Context context, int layoutId) {
		super(context, 0);
		mLayoutId = layoutId;
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ListCellWrapper cellWrapper;
		View v;
		if (convertView == null) {
			v = LayoutInflater.from(getContext()).inflate(mLayoutId, null);
			cellWrapper = new ListCellWrapper(v);
			v.setTag(cellWrapper);
		} else {
			v = convertView;
			cellWrapper = (ListCellWrapper) v.getTag();
		}
		
		final Folder folder = getItem(position);

		final TextView tv1 = cellWrapper.getTitleView();
		// getName gives the last path segment: for /music/Rock this is "Rock".
		tv1.setText(folder.getFolder().getName());
		
		final TextView tv2 = cellWrapper.getSubTitleView();
		final String mNsongs = mContext.getResources().getQuantityString(R.plurals.Nsongs, folder.getCount(), folder.getCount());
		// For a folder holding 12 songs under /music, this gives something like "12 songs,
		// /music".
		tv2.setText(mNsongs + ", " + folder.getFolder().getParent());
		
		cellWrapper.getSubmenuButton().setVisibility(View.VISIBLE);
		// The popup is created inside the click, so it always takes the folder bound to this row
		// at that moment.
		cellWrapper.getSubmenuButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupmenuFolder popup = new PopupmenuFolder(mContext, v, folder.getFolder(), new PopupmenuFolder.OnMenuClickListener() {
					@Override
					public void onMenuSelected(final File dir, int menuId) {
						// Artwork download goes to the image search, as in the current folder list.
						if (menuId == R.id.menu_music_artwork_download) {
							// The folder's name is handed to the search, and the result is applied
							// to the File that came back from the menu.
							NaviUtils.showArtworkSearch((HomeActivity) mContext, "", dir.getName(), new ImageSelectController.OnImageSelectListener() {
								@Override
								public void onSelected(String thumb, String full) {
									// Only the full image is used; the thumbnail is ignored.
									ArtworkBulkUpdater.getInstance().updateFolder(dir, full);
								}
							});
						}
					}
				});
				popup.show();
			}
		});
		
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	public void unload() {
		clear();
		mData = null;
	}

	/**
	 * Every row stays clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
