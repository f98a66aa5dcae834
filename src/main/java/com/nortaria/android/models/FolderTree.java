/*
 * Holds one folder node with a parent link and a list of child nodes; a node without a parent
 * counts as a root.
 */
package com.nortaria.android.models;

import java.util.ArrayList;

public class FolderTree {

	private String mPath;
	private FolderTree mParent;
	private ArrayList<FolderTree> mSubFolders;


	public FolderTree(String path) {
		super();
		mSubFolders = new ArrayList<FolderTree>();
	}

	public void addSubFolder(FolderTree folder) {
	
	}

	public ArrayList<FolderTree> getSubFolders() {
		return null;
	}
	

	public boolean isRootFolder() {
		return (mParent == null) ? true : false;
	}



}
