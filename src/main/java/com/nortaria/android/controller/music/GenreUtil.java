/*
 * Reads and rewrites a song's genre membership in the Android media store. getGenres returns at
 * most two genres for a song. update first unlinks the song from all its genres, then for each
 * named genre on the LocalMusic finds or creates a genre with that name, ignoring case, and links
 * the song to it. It writes the resolved id back into the Genre object. A genre whose id changed
 * loses the song and is deleted once it has no members left. The remaining helpers wrap single
 * content resolver queries, inserts and deletes on the genres table and the genre-members table.
 */
package com.nortaria.android.controller.music;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.LogUtils;

import java.util.ArrayList;

public class GenreUtil {

  /**
   * Projection shared by the genre queries: id first, then name.
   */
  static final String[] mGenresProjection=new String[] {
      MediaStore.Audio.Genres._ID,
      MediaStore.Audio.Genres.NAME
  };

  /**
   * Only static helpers; the class is never instantiated.
   */
  private GenreUtil() {

  }

  public static ArrayList<Genre> getGenres(long songId) {

    ArrayList<Genre> list=new ArrayList<Genre>();

    // The song id is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
    Uri uri=MediaStore.Audio.Genres.getContentUriForAudioId("external", (int)songId);
    Cursor cursor=SharyApplication.getContext().getContentResolver().query(uri, mGenresProjection, null, null, null);
    if (cursor !=null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            int genreId=cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
            String genreName=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

            list.add(new Genre(genreId, genreName));

            // Stops after two genres, even if the song belongs to more.
            if (list.size()>=2) {
              break;
            }


          } while (cursor.moveToNext());
        }
      } catch (Throwable e) {
        if (cursor !=null) {
          cursor.close();
        }
        throw e;
      }
    }

    if (cursor !=null) {
      cursor.close();
    }

    return list;

  }

  /**
   * Returns true without changes when the song has no genres. Every entry counts toward updateCnt
   * except a genre that can neither be found nor created.
   */
  public static boolean update(LocalMusic localMusic) {
    boolean result=true;

    if (localMusic.getGenres()==null || localMusic.getGenres().size()==0) {
      return result;
    }

    // Because every link is removed first, a genre missing from the list stays unlinked. If no
    // name below can be resolved, the song ends up with no genres.
    removeSongGenreMap(localMusic.getId()); // remove all genre from the song first

    int updateCnt=0;

    for (Genre genre: localMusic.getGenres()) {
      // might be the deleted one or new one
      if (!TextUtils.isEmpty(genre.mGenreName)) {

        // An existing genre with the same name, ignoring case, is reused; a negative id means it
        // could neither be found nor created.
        long genreId=getGenreIdOrCreateNew(genre.mGenreName);
        if (genreId<0) {
          continue;
        }
        // insertSong checks membership first, so the song is never linked to the same genre twice.
        insertSong(localMusic.getId(), genreId);

        // Example: the song's genre 12, renamed to "Jazz", resolves to existing genre 7. The song
        // is linked to 7, removed from 12, and 12 is deleted if it is now empty.
        if (genreId!=genre.mGenreId) {
          removeSongFromGenre(genre.mGenreId, localMusic.getId());
          removeGenreIfEmpty(genre.mGenreId);
        }

        // Writes the resolved id back so the caller's LocalMusic matches the store.
        genre.mGenreId=genreId;
        updateCnt++;

      } else {
        // empty name: already removed from the song above
        updateCnt++;
      }
    }

    if (updateCnt<=0) {
      result=false;
    }

    return result;

  }

  private static void removeSongGenreMap(long songId) {

    // Collects ids while the cursor is open and deletes only after it is closed, so rows are not
    // removed during iteration.
    ArrayList<Genre> list=new ArrayList<Genre>();

    Uri uri=MediaStore.Audio.Genres.getContentUriForAudioId("external", (int)songId);
    Cursor cursor=SharyApplication.getContext().getContentResolver().query(uri, mGenresProjection, null, null, null);
    if (cursor !=null) {
      try {
        while (cursor.moveToNext()) {
          list.add(new Genre(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Genres._ID)),
              cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME))));
        }
      } finally {
        cursor.close();
      }
    }

    for (Genre genre: list) {
      removeSongFromGenre(genre.mGenreId, songId);
    }

  }

  private static void removeGenreIfEmpty(long genreId) {
    Uri uri= MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
    // Counts member rows through the genre's members URI; a count of zero deletes the genre.
    Cursor c=SharyApplication.getContext().getContentResolver().query(uri,
        new String[] {"count(*) as count"}, null, null, null);
    if (c!=null) {
      try {
        if (c.moveToFirst()) {
          int count= c.getInt(0);

          if (count==0) {
            remove(genreId); // no more genre music
          }

        }
      } catch (Throwable e) {
        if (c!=null)
          c.close();
        throw e;
      }
    }
    if (c!=null)
      c.close();

  }

  /**
   * Returns -1 when no genre has this name, ignoring case, or the id of the first match if there
   * are several.
   */
  private static long checkExists(String genreName) {
    long genreId=-1;

    Uri uri= MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    Cursor c=SharyApplication.getContext().getContentResolver().query(uri,
        mGenresProjection,  MediaStore.Audio.Genres.NAME+"=? COLLATE NOCASE", new String[] {genreName}, null);
    if (c!=null) {
      try {
        if (c.moveToFirst()) {
          genreId=c.getLong(c.getColumnIndex(MediaStore.Audio.Genres._ID));
        }
      } catch (Throwable e) {
        if (c!=null)
          c.close();
        throw e;
      }
    }
    if (c!=null)
      c.close();

    return genreId;
  }


  private static long getGenreIdOrCreateNew(String genreName) {

    long genreId=checkExists(genreName);

    if (genreId<0) {
      ContentValues vals=new ContentValues();
      vals.put(MediaStore.Audio.Genres.NAME, genreName);
      Uri uri=SharyApplication.getContext().getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, vals);
      // A null URI means the insert failed, and -1 is returned so update skips this genre.
      if (uri==null) {
        return genreId;
      }
      LogUtils.log("genre:insert:" + uri.toString());
      // Reads the new row back through its URI to get its id.
      Cursor c=SharyApplication.getContext().getContentResolver().query(uri, null, null, null, null);
      if (c!=null) {
        try {
          if (c.moveToFirst()) {
            genreId=c.getLong(c.getColumnIndex(MediaStore.Audio.Genres._ID));
          }
        } catch (Throwable e) {
          if (c!=null)
            c.close();
          throw e;
        }
      }
      if (c!=null)
        c.close();
    } else {
      LogUtils.log("genre:exist:" + genreName);
    }

    return genreId;

  }

  /**
   * True when at least one genre row was renamed.
   */
  private static boolean updateGenreName(long genreId, String newGenreName) {
    boolean b=false;
    ContentValues vals=new ContentValues();
    vals.put(MediaStore.Audio.Genres.NAME, newGenreName);
    int updateCnt=SharyApplication.getContext().getContentResolver().update(
        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, vals, MediaStore.Audio.Genres._ID+"=?", new String[]{""+genreId});

    if (updateCnt>0) {
      b=true;
    }
    return b;
  }

  /**
   * Deletes the genre row itself by id.
   */
  private static void remove(long genreId) {
    SharyApplication.getContext().getContentResolver().delete(
        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
        MediaStore.Audio.Genres._ID+"=?",
        new String[] {String.valueOf(genreId)});
  }

  private static boolean checkSongExistsInGenre(long genreId, long songId) {
    boolean exists=false;
    Uri uri= MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
    // Counts this song's rows within the genre; a count above zero means it is already a member.
    Cursor c=SharyApplication.getContext().getContentResolver().query(uri,
        new String[] {"count(*) as count"}, MediaStore.Audio.Genres.Members.AUDIO_ID+"=?",
        new String[] {String.valueOf(songId)}, null);
    if (c!=null) {
      try {
        if (c.moveToFirst()) {
          int count= c.getInt(0);
          exists = count > 0;
        }
      } catch (Throwable e) {
        if (c!=null)
          c.close();
        throw e;
      }
    }
    if (c!=null)
      c.close();

    return exists;
  }

  private static void removeSongFromGenre(long genreId, long songId) {
    Uri uri= MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
    // Removes only this song's link; the genre row stays even if it becomes empty.
    SharyApplication.getContext().getContentResolver().delete(uri, MediaStore.Audio.Genres.Members.AUDIO_ID+"=?",
        new String[] { String.valueOf(songId) });
  }


  private static void insertSong(long songId, long genreId) {
    // Inserting only when the song is absent avoids duplicate member rows.
    if (!checkSongExistsInGenre(genreId, songId)) {
      ContentValues vals=new ContentValues();
      vals.put(MediaStore.Audio.Genres.Members.AUDIO_ID, songId);
      Uri uri= MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
      SharyApplication.getContext().getContentResolver().insert(uri, vals);
    }
  }

}
