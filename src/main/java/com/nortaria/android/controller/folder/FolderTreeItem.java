/*
 * One node of the folder tree built by FolderTreeBuilder: its path, display name, parent link,
 * child folders and the songs directly in that directory, usable as a list item through its base
 * class. The getters return the live lists, so changes made through them change the node.
 */
package com.nortaria.android.controller.folder;

import com.nortaria.android.models.Song;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderTreeItem extends BaseRecyclerViewItemModel
{
	private FolderTreeItem mParent;
	private String mPath;
	private String mName;
	private List<FolderTreeItem> mSubFolders = new ArrayList<FolderTreeItem>();
	private List<Song> mSongs = new ArrayList<Song>();
	
	
	public FolderTreeItem(FolderTreeItem parent, String path, String name)
	{
		mParent = parent;
		mPath = path;
		mName = name;
	}
	
	public void addChildFolder(FolderTreeItem treeFolder)
	{
		mSubFolders.add(treeFolder);		
	}
	
	public void addSong(Song song)
	{
		mSongs.add(song);		
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public List<FolderTreeItem> getSubFolders()
	{
		return mSubFolders;
	}
	
	public List<Song> getSongs()
	{
		return mSongs;
	}
	
	public String getName()
	{
		return mName;
	}	
	
	public FolderTreeItem getParent()
	{	
		return mParent;
	}
	
	public boolean hasParentFolder()
	{
		return (mParent != null);
	}
	
	/**
	 * Builds a new File from the current path on each call, so it reflects any rename.
	 */
	public File getFolder()
	{
		return new File(mPath);
	}

	public void setParent(FolderTreeItem parent)
	{
		mParent = parent;
	}
	
	/**
	 * Song paths are rewritten by replacing this folder's path with newPath, then the folder path
	 * itself from oldPath to newPath, and the name is taken from the new last segment. Example:
	 * /sd/Old to /sd/New turns /sd/Old/a.mp3 into /sd/New/a.mp3. Child folders and their songs are
	 * left as they are.
	 */
	public void renameFolder(String oldPath, String newPath)
	{
		for( int i = 0 ; i < mSongs.size() ; i++ )
		{
			mSongs.get(i).mPath = mSongs.get(i).mPath.replace(mPath, newPath);
		}
		
		LogUtils.log("1." + mPath);
		
		mPath = mPath.replace(oldPath, newPath);
		
		LogUtils.log("2." + mPath);
		
		mName = new File(mPath).getName();		
	}	
}
