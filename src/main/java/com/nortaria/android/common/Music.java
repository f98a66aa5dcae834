/*
 * Wraps one MediaStore audio row, picked by its id, as a song object. getInstance(Context, Long)
 * loads every metadata column once and keeps the object in a static map keyed "musicinfo:<id>",
 * while the other two factories build uncached objects from values the caller already has. File
 * path, URI, name, size and lyrics are looked up lazily and kept in fields. Static helpers do the
 * same lookups by id without an object, and share paths through a second static map. Favorites are
 * read and toggled through FavoritesStore.
 */
package com.nortaria.android.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nortaria.android.lib.mp3.InvalidDataException;
import com.nortaria.android.lib.mp3.Mp3File;
import com.nortaria.android.lib.mp3.UnsupportedTagException;
import com.nortaria.android.music.database.FavoritesStore;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

public class Music
{

	private Long id;
	/**
	 * Stays -1 unless a factory or loadInfo sets it, so the short factory leaves it at -1.
	 */
	private Long album_id=-1L;
	private String album_name;
	private String title;
	private String artist;
	private String year;
	private long artist_id;
	private String filePath;
	private Uri fileUri;
	private String fileName;
	/**
	 * -1 means not measured yet; see getFileSize.
	 */
	private long fileSize=-1L;
	private String lyrics=null;
	
	/**
	 * Projection for loadInfo. The first entry aliases the id column to _id so
	 * getColumnIndexOrThrow(_ID) finds it. A column loadInfo reads that is missing here makes that
	 * lookup throw, and the field is left unset.
	 */
	String[] mCursorCols = new String[] {
            "audio._id AS _id",
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.IS_PODCAST,
            MediaStore.Audio.Media.BOOKMARK,
            MediaStore.Audio.Media.YEAR
    };
	
	/**
	 * Kept for the object's lifetime; the lazy getters and toggleFavorite query through it.
	 */
	private Context context;
	
	/**
	 * TreeMap keys sort as strings, so firstKey is the smallest key in string order, not the
	 * oldest; "musicinfo:10" sorts before "musicinfo:9".
	 */
	public static TreeMap<String, Music> cache = new TreeMap<String, Music>();
	/**
	 * Keyed "musicpath:<id>". Ids with no row are stored with a null value.
	 */
	public static TreeMap<String, String> cacheFilePath = new TreeMap<String, String>();
	
	private Music(Context con)
	{
		context=con;
	}
	
	/**
	 * A null id gives "musicinfo:null".
	 */
	public static String getMusicCacheKey(Long id)
	{
		return "musicinfo:" + id;
	}
	
	/**
	 * On a miss the constructor queries MediaStore on the calling thread before the object is
	 * cached.
	 */
	public static synchronized Music getInstance(Context con, Long val)
	{
		String key = getMusicCacheKey(val);
		
		Music result = null;
        if(cache.containsKey(key))
        {
            result = cache.get(key);
        }
        else
        {
            result = new Music(con, val);
            
            cache.put(key, result);
            // This runs after the put, so once the size reaches 50 one entry is dropped and 49
            // remain. The dropped entry can be the one just added if its key sorts first.
            if(cache.size()>=50)cache.remove(cache.firstKey());
        }
        return result;
    }
	
	/**
	 * Not cached, and nothing is queried here; album_name, year and artist_id stay unset.
	 */
	public static synchronized Music getInstance(Context con, Long id,String title,String artist)
	{
		return new Music(con, id, title, artist);
		
	}
	
	public static synchronized Music getInstance(Context con, Long id, Long albumid, String title,String artist)
	{
		return new Music(con, id, albumid, title, artist);
		
	}
	
	/**
	 * The next getInstance for this id reloads from MediaStore. The path cache is not cleared.
	 */
	public static void flushCache(Long val)
	{
		String key = getMusicCacheKey(val);
		
	    if(cache.containsKey(key))
		{
	    	cache.remove(key);
		}
	}
	
	/**
	 * loadInfo runs inside the constructor, so creation blocks on a content query.
	 */
	private Music(Context con, Long val)
	{
		this (con);
		id=val;
		loadInfo();
	}
	private Music(Context con, Long id,String title,String artist)
	{
		this (con);
		this.id=id;
		this.title=title;
		this.artist=artist;
		
	}
	private Music(Context con, Long id, Long albumid ,String title,String artist)
	{
		this (con);
		this.id=id;
		this.album_id=albumid;
		this.title=title;
		this.artist=artist;
	}
	public Long getId()
	{
		return id;
	}
	public void setId(Long id)
	{
		this.id = id;
	}
	public Long getAlbumId()
	{
		return album_id;
	}
	public void setAlbumId(Long albumid)
	{
		this.album_id= albumid;
	}
	public String getAlbumName()
	{
		return album_name;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public long getArtistId()
	{
		return artist_id;
	}
	public String getArtist()
	{
		return artist;
	}
	public void setArtist(String artist)
	{
		this.artist = artist;
	}
	public String getYear()
	{
		return year;
	}
	/**
	 * loadInfo normally fills filePath already, so objects from the short factories are the ones
	 * that query here. A null result is not kept in the field, but the static lookup caches it.
	 */
	public String getFilePath()
	{
		if(filePath!=null) return filePath;
		filePath = getFilePath(context, id);
		return filePath;
	}
	public Uri getFileUri()
	{
		if(fileUri!=null) return fileUri;
		fileUri = getFilePathUri(context, id);
		return fileUri;
	}
	
	/**
	 * Only the name of an existing file is kept. A missing file or unknown path gives "" and is
	 * checked again on the next call.
	 */
	public String getFileName()
	{
		if(fileName!=null) return fileName;
		
		String filePath = getFilePath();
		if(filePath!=null)
		{
			File file = new File(filePath);
			if(file.exists())
			{
				fileName = new File(getFilePath()).getName();
				return fileName;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Gives "" when there is no row or the file does not exist. The second getFilePath call is
	 * answered from cacheFilePath.
	 */
	public static String getFileName(Context con, long songid)
	{
		String file_path = getFilePath(con, songid);
		if(file_path!=null)
		{
			File file = new File(file_path);
			if(file.exists())
			{
				return new File(getFilePath(con, songid)).getName();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Same rules as the instance method, but nothing is kept: -1 when there is no row or the file
	 * is missing.
	 */
	public long getFileSize()
	{
		// Only a positive size is cached, so an empty file is re-measured each call. A null
		// path returns -1.
		if(fileSize>0) return fileSize;
		
		if(getFilePath()==null) return -1;
		File file = new File(getFilePath() );
		if(file.exists())
		{
			fileSize = new File(getFilePath()).length();
			return fileSize;
		}
		else
		{
			return -1;
		}
	}
	
	public static long getFileSize(Context con, long songid)
	{
		long result=-1;
		String file_path = getFilePath(con, songid);
		if(file_path!=null)
		{
			File file = new File(file_path);
			if(file.exists())
			{
				result = new File(getFilePath(con, songid)).length();
			}
		}
		return result;
	}
	
	/**
	 * The id is joined into the selection as "_id=<songid>", and the first matching row's DATA
	 * column is used.
	 */
	public static String getFilePath(Context context, long songid)
	{
		String key = "musicpath:"+songid;
		if(cacheFilePath.containsKey(key))
		{
			return cacheFilePath.get(key);
		}
		else
		{
			String strFilePath=null;
			String mCursorCols[] = new String[] {
		            "audio._id AS _id",
		            MediaStore.Audio.Media.DATA,
		    };
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					mCursorCols,
					"_id="+songid,
					null,
					null);
			try{
				if(cursor!=null && cursor.moveToFirst())
				{
					strFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				}
			}finally{
				if(cursor!=null) cursor.close();
			}
			// null is stored as well, so an id with no row is not queried again until its entry is
			// evicted.
			cacheFilePath.put(key, strFilePath);
			
			// Caps the map at 20 entries by removing the smallest key in string order.
			if(cacheFilePath.size()>20)
			{
				cacheFilePath.remove(cacheFilePath.firstKey());
			}
			return strFilePath;
		}
	}
	
	/**
	 * Not cached. If no row matches, strFilePath stays null and null is returned.
	 */
	public static Uri getFilePathUri(Context context, long songid)
	{
		Lib.log("Music.getFilePathUri");
		String strFilePath=null;
		String mCursorCols[] = new String[] {
	            "audio._id AS _id",
	            MediaStore.Audio.Media.DATA,
	    };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mCursorCols,
				"_id="+songid,
				null,
				null);
		try{
			if(cursor!=null && cursor.moveToFirst())
			{
				strFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			}
		}finally{
			if(cursor!=null) cursor.close();
		}
		if(strFilePath==null) return null;
		return Uri.fromFile(new File(strFilePath) );
	}
	
	/**
	 * Fills fields from the first matching row. With no row every field keeps its default, for
	 * example title null and album_id -1. Each column is read in its own try, so a missing column
	 * skips only that field.
	 */
	private void loadInfo()
	{
		Lib.log("Music>loadinfo:"+id);
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mCursorCols,
				"_id="+id,
				null,
				null);
		try{
			if(cursor!=null && cursor.moveToFirst())
			{
				// Overwrites id with the value read back from the row.
				try{ id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)); }catch(IllegalArgumentException e){e.printStackTrace();}			
				try{ title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ artist_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ album_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ album_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ year = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)); }catch(IllegalArgumentException e){e.printStackTrace();}
				try{ filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)); }catch(IllegalArgumentException e){e.printStackTrace();}
				
			}
		}finally{
			if(cursor!=null) cursor.close();
		}
	}
	
	/**
	 * Gives 0 when there is no row or the duration column is absent.
	 */
	public static long getDuration(Context context, long songid)
	{
		long result=0;		
		
		String mCursorCols[] = new String[] {
	            "duration",
	    };
		
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mCursorCols,
				"_id="+songid,
				null,
				null);
		
		try{
			if(cursor!=null && cursor.moveToFirst())
			{
				try{result = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)); }catch(IllegalArgumentException e){e.printStackTrace();}
			}
		}finally{
			if(cursor!=null) cursor.close();
		}
		
		return result;
	}
	
	public static boolean isFavorite(Context context, Long val)
	{
		return FavoritesStore.getInstance(context).isFavorite(val);
	}
	
	/**
	 * Sends the fields as held, so objects from the short factories pass a null album_name.
	 */
	public void toggleFavorite()
	{
		FavoritesStore.getInstance(context).toggleSong(id, title, album_name, artist);
	}

	
	/**
	 * Parses the ID3v2 tag of the file at getFilePath. A null lyrics value is returned as null and
	 * not kept. With no tag, or on any of the caught exceptions, "" is returned and the file is
	 * parsed again on the next call.
	 */
	public String getLyrics()
	{
		if(lyrics!=null) return lyrics;
		
		try {
			Mp3File mp3file = new Mp3File(getFilePath(),true);
			
			if(mp3file.hasId3v2Tag())
			{
				lyrics = mp3file.getId3v2Tag().getAsyncLyrics();
				return lyrics;
			}
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
}
