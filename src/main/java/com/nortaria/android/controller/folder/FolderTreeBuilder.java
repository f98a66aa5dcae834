/*
 * Turns a flat list of songs into a tree of FolderTreeItem nodes keyed by directory. build sorts
 * the songs by path, then finds or creates the node for each song's parent directory, creating
 * missing ancestors on the way so each absolute path maps to one node in mFoldersMap. Topmost
 * directories hang under a root item with null path and name, and the root is then moved down past
 * song-less single-child chains. build clears both the map and the caller's list, so setList must
 * be called again before another build.
 */
package com.nortaria.android.controller.folder;

import com.nortaria.android.models.Song;
import com.nortaria.android.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FolderTreeBuilder
{
	private FolderTreeItem mRootFolder = new FolderTreeItem(null, null, null);
	private ArrayList<Song> mList;
	private HashMap<String, FolderTreeItem> mFoldersMap = new HashMap<String, FolderTreeItem>();
	 
	public static FolderTreeBuilder newInstance()
	{
		return new FolderTreeBuilder();
	}
	
	public FolderTreeBuilder()
	{
		
	}
	
	public FolderTreeBuilder setList(ArrayList<Song> list)
	{
		mList = list;
		return this;
	}
	
	public FolderTreeItem build()
	{
		// Case-insensitive path order keeps songs of one directory next to each other, e.g.
		// /a/B.mp3 sorts before /a/c.mp3.
		sort(mList);
		
		createTree();
		
		resetRootFolder();
						
		mFoldersMap.clear();
		mList.clear();		
		return mRootFolder;
	}
	
	/**
	 * sort list with filepath
	 */
	private void sort(ArrayList<Song> list)
	{
		Collections.sort(list, new Comparator<Song>() {
		    @Override
		    public int compare(Song s1, Song s2) {		    	
		        return s1.mPath.compareToIgnoreCase(s2.mPath);
		    }
		});
	}
	
	private void createTree()
	{
		for( int i = 0 ; i < mList.size() ; i++ )
		{
			File file = new File(mList.get(i).mPath);
			
			File dir = file.getParentFile();
			
			// Nodes are keyed by absolute path; buildFolderPath stores ancestors under the same
			// form of key, so lookups from both places meet.
			FolderTreeItem treeFolder = mFoldersMap.get(dir.getAbsolutePath());

			if( treeFolder == null )
			{
				treeFolder = createAndAddToParentFolder(dir.getAbsolutePath(), dir.getName());
				mFoldersMap.put(dir.getAbsolutePath(), treeFolder);
			}
			
			treeFolder.addSong(mList.get(i));
		}				
	}
	
	private FolderTreeItem createAndAddToParentFolder(String path, String name)
	{
		FolderTreeItem treeFolder;
		
		File dir = new File(path);		
		String parentDir = dir.getParent();
		
		// Only a directory with no parent, the filesystem root, attaches straight to mRootFolder.
		if( parentDir == null )
		{
			treeFolder = new FolderTreeItem(null, path, name);
			mRootFolder.addChildFolder(treeFolder);
		}
		else
		{			
			// The parent's node must exist in mFoldersMap before the lookup below, which is why
			// the ancestor chain is built first.
			buildFolderPath(parentDir);
			FolderTreeItem parentTreeFolder = mFoldersMap.get(parentDir);
			treeFolder = new FolderTreeItem(parentTreeFolder, path, name);
			parentTreeFolder.addChildFolder(treeFolder);
		}
		
		return treeFolder;
	}
	
	/**
	 * Walks upward from parentPath, creating a node for each missing ancestor and linking the node
	 * visited just before, remembered in tempPath, as its child. The walk stops at the first
	 * ancestor already mapped and attaches the chain to it; reaching the filesystem root instead
	 * puts the topmost new node under mRootFolder. Example: with /sd mapped, building
	 * /sd/music/rock creates rock, then music with rock as child, then finds /sd and adds music to
	 * it.
	 */
	private void buildFolderPath(String parentPath)
	{
		File dir = new File(parentPath);
		FolderTreeItem treeFolder = null;
		
		String tempPath = "";
		
		while( dir != null )
		{
			FolderTreeItem existingFolder = mFoldersMap.get(dir.getAbsolutePath());
			
			if( existingFolder == null )
			{
				treeFolder = new FolderTreeItem(null, dir.getAbsolutePath(), dir.getName());
				mFoldersMap.put(dir.getAbsolutePath(), treeFolder);		
				
				FolderTreeItem child = mFoldersMap.get(tempPath);
				
				if( child != null )
				{
					treeFolder.addChildFolder(child);
					child.setParent(treeFolder);
				}
			}
			else
			{
				FolderTreeItem child = mFoldersMap.get(tempPath);
				
				if( child != null )
				{
					existingFolder.addChildFolder(child);
					child.setParent(existingFolder);
				}

				return;
			}
			
			tempPath = dir.getAbsolutePath();
			dir = dir.getParentFile();
		}
		
		if( treeFolder != null )
			mRootFolder.addChildFolder(treeFolder);
	}
	
	/**
	 * Depth-first: logs each subfolder's path, then recurses into it before moving to its next
	 * sibling.
	 */
	public void print(FolderTreeItem folder)
	{
		for( FolderTreeItem treeFolder : folder.getSubFolders() )
		{
			LogUtils.log("folder:" + treeFolder.getPath());
			
			print(treeFolder);
		}
	}
	
	/**
	 * Moves the root down while it has one subfolder and no songs and that subfolder has
	 * subfolders and no songs. Example: root → / → sdcard → Music{A,B}, none holding songs, ends
	 * with Music as root, since Music has two subfolders.
	 */
	private void resetRootFolder()
	{
		LogUtils.log("mRootFolder.getSubFolders().size():" + mRootFolder.getSubFolders().size());
		
		while( mRootFolder.getSubFolders().size() == 1 && mRootFolder.getSongs().size() == 0 )
		{			
			FolderTreeItem subFolder = mRootFolder.getSubFolders().get(0);
			
			if( subFolder.getSubFolders().size() != 0 && subFolder.getSongs().size() <= 0 )
			{
				mRootFolder = mRootFolder.getSubFolders().get(0);
				// Clearing the parent makes the new root report itself as top level through
				// hasParentFolder.
				mRootFolder.setParent(null);
			}
			else
				break;
		}
	}
	
	public FolderTreeItem getRootFolder()
	{
		return mRootFolder;
	}	
}
