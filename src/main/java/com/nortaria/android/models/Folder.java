/*
 * Pairs a directory with a count for display as a list item; both are set at construction and can
 * be replaced through setters. The count is stored as given and is not computed from the folder.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.io.File;

public class Folder extends BaseRecyclerViewItemModel {
	private File mFolder;
	private int mCount;
	
	public Folder(File folder, int cnt) {
		mFolder = folder;
		mCount = cnt;
	}
	
	public File getFolder() {
		return mFolder;
	}
	public void setFolder(File folder) {
		mFolder = folder;
	}
	public int getCount() {
		return mCount;
	}
	public void setCount(int count) {
		mCount = count;
	}
}
