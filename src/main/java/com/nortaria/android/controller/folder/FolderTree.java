/*
 * Groups file paths by their parent directory. addFolder looks up each path's directory in
 * mFolders and creates a FileFolder the first time that directory is seen, so each directory key
 * maps to one entry. isRootFolder reports true when no parent is set.
 */
package com.nortaria.android.controller.folder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderTree
{
	private FolderTree mParent;
	private String mPath;
	private ArrayList<FolderTree> mSubFolders = new ArrayList<FolderTree>();
	private HashMap<String, FileFolder> mFolders = new HashMap<String, FileFolder>();
	
	public FolderTree(String path)
	{
		
	}
	
	public void addSubFolder(FolderTree folder)
	{
		
	}
	
	public ArrayList<FolderTree> getSubFolders()
	{
		ArrayList<FolderTree> f = null;
		
		
		return f;
	}
	
	public boolean isRootFolder()
	{
		return (mParent == null);
	}
	
	public void addFolder(String filePath)
	{		
		File file = new File(filePath);
		String dir = file.getParent();
		
		// A path with no parent, such as a bare file name, yields a null dir, which HashMap
		// accepts as a key like any other.
		FileFolder fileFolder = mFolders.get(dir);
		
		if( fileFolder != null ) 
		{			
			fileFolder.addSongFile(filePath);
		}
		else
		{					
			fileFolder = new FileFolder(dir);
			mFolders.put(dir, fileFolder);
			fileFolder.addSongFile(filePath);
		}
	}
	
	class FileFolder
	{
		String mPath; 
		
		public FileFolder(String path)
		{
			mPath = path;
		}
		
		public void addSongFile(String filePath)
		{
			
		}
	}
}
