/*
 * Lists music from the device's media store, lets the user tick files and pick a character set,
 * previews the tag text re-decoded in that set, and rewrites the MP3 tags. The launching intent
 * picks the mode. Scan mode queries the media store on a worker thread and fills the shared
 * adapter with one JSON row per track. Preview mode is a second instance of this class, started
 * for a result with the ticked rows and the charset, and it re-decodes those rows in place. Saving
 * there converts each ticked file on a worker thread, rescans the files that succeeded and returns
 * RESULT_OK, which also closes the scan instance.
 */
package com.nortaria.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.models.Music;
import com.nortaria.android.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ConvertFileActivity extends SubActivityBase {

	/**
	 * The ordinal of each value travels in the "MODE" extra. NONE gets no options menu.
	 */
	enum STATUS{
		NONE,
		SCAN,
		PREVIEW,
		CONVERT
	}

	private final int PREVIEW_REQUEST = 1;
	private STATUS currentStatus;
	ListAdapter adapter;
	/**
	 * Stays empty in scan mode and is set only from the "CHARSET" extra in preview mode.
	 */
	String charSet = "";
	/**
	 * Parallel to charset_names: the index of the name the user picks selects the code at the same
	 * index.
	 */
	String[] charset_codes;
	String[] charset_names;
	/**
	 * Shared between convert's worker loop and convertFile. It is read right after each
	 * convertFile call on the same thread.
	 */
	private boolean convertFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		charset_codes = getResources().getStringArray(R.array.charset_codes);
		charset_names = getResources().getStringArray(R.array.charset_names);

		// Any extras at all mean this is the preview instance. A Bundle returns 0 for a missing
		// "MODE", which would give NONE.
		if(getIntent().getExtras()!=null){
			currentStatus = STATUS.values()[getIntent().getExtras().getInt("MODE")];
			getSupportActionBar().setTitle(R.string.title_converter_preview);
		}
		else{
			currentStatus = STATUS.SCAN;
			getSupportActionBar().setTitle(R.string.title_converter);
		}

		adapter = new ListAdapter(this, ListAdapter.ListMode.CONVERT_FILE_LIST, null);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.getCellController().onClick(getListView(),view,position);
			}
		});

		// The scan runs off the UI thread while a loading dialog shows. loadData posts rows and
		// the dialog's dismissal back to the UI thread.
		if(currentStatus == STATUS.SCAN){
			CommonUtils.showLoading(getSupportFragmentManager(), getString(R.string.msg_scanning), false);
			new Thread(new Runnable() {
				public void run() {
					loadData();
				}
			}).start();
		}
		else if(currentStatus == STATUS.PREVIEW){
			charSet = getIntent().getExtras().getString("CHARSET");
			String data = getIntent().getExtras().getString("DATA");
			try {
				// Notifying is off during the bulk add, so the list refreshes once after the whole
				// array is in.
				adapter.setNotifyOnChange(false);
				JSONArray j = new JSONArray(data);
				for(int i=0; i<j.length(); i++){
					adapter.add(j.getJSONObject(i));
				}
				adapter.notifyDataSetChanged();
				// The stored text is decoded right away, so the preview list shows converted tags,
				// not the raw ones.
				convertPreview();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.header_convertfile, null);
		TextView txtDesc = (TextView)header.findViewById(R.id.txtDesc);
		if(currentStatus == STATUS.SCAN){
			txtDesc.setText(R.string.label_broken_text_desc_1);
		}else if(currentStatus == STATUS.PREVIEW){
			txtDesc.setText(R.string.label_broken_text_desc_2);
		}
		// The header is added before setAdapter and is not selectable.
		getListView().addHeaderView(header,null,false);
		getListView().setAdapter(adapter);

		CommonUtils.setLogPageView(this, "/convertfile");
	}

	private ListView getListView(){
		return (ListView) findViewById(android.R.id.list);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		boolean ret = false;
		// Returning false for NONE shows no menu. SCAN offers the next action, PREVIEW the save
		// action.
		if(currentStatus!=STATUS.NONE){
			MenuInflater inflater = getMenuInflater();
			if(currentStatus == STATUS.SCAN)
				inflater.inflate(R.menu.next_text, menu);
			else if(currentStatus == STATUS.PREVIEW)
				inflater.inflate(R.menu.convert_save, menu);
			ret = true;
		}
		return ret;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including ids that no case matches.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case R.id.action_save:
			convert();
			break;
		case R.id.action_next:
			selectLanguage();
			break;
		case R.id.action_preview:
			convertPreview();
			break;
		}
		return true;
	}

	/**
	 * Runs on a worker thread. It reads only rows flagged as music, newest first, and builds JSON
	 * rows with "selected" false.
	 */
	private void loadData(){
        String[] mCursorCols = new String[] {
                "audio._id AS _id",
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST_KEY,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.BOOKMARK
        };

        Cursor c = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols,
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if(c != null){
        	try{
		        if(c.moveToFirst()){
		        	do{
			            final String file = c.getString( c.getColumnIndex( MediaStore.Audio.Media.DATA ));
			            final String artist = c.getString( c.getColumnIndex( MediaStore.Audio.Media.ARTIST ));
			            final String title = c.getString( c.getColumnIndex( MediaStore.Audio.Media.TITLE ));
			            final String album = c.getString( c.getColumnIndex( MediaStore.Audio.Media.ALBUM ));

			            try {
							final JSONObject j = new JSONObject();
							j.put("id", c.getString( c.getColumnIndexOrThrow( MediaStore.Audio.AudioColumns._ID )));
							j.put("title", title);
							j.put("artist", artist);
							j.put("album", album);
							j.put("file", new File(file).getName());
							j.put("filepath", file);
							j.put("selected", false);

							// Each row's JSON object is final and captured, so adding it on the UI
							// thread keeps all adapter changes off the worker.
							runOnUiThread(new Runnable() {
								public void run() {
									adapter.add(j);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        	}while(c.moveToNext());
		        }
        	}
	        finally{
	        	c.close();
	        }
        }

        // Runs after the cursor closes, even if the query returned null. Invalidating the menu
        // brings out the next action once scanning ends.
        runOnUiThread(new Runnable() {
			public void run() {
				CommonUtils.hideLoading(getSupportFragmentManager());
				supportInvalidateOptionsMenu();
			}
		});
	}

	private void selectLanguage(){
		CommonUtils.showChoiceDialogs(
			ConvertFileActivity.this
			, getString(R.string.dialog_title_select)
			, charset_names
			, -1
			, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String charset = charset_codes[which];
					previewList(charset);
				}
			}
			, null
			, null
		);
	}

	/**
	 * Collects the ticked rows. With none ticked it returns and nothing opens.
	 */
	private void previewList(String charset){

		JSONArray array = new JSONArray();
		for(int i=0; i<adapter.getItemsCount(); i++){
			JSONObject j = adapter.getItem(i);
			try {
				if(j.getBoolean("selected"))
					array.put(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(array.length()==0)
			return;

		Intent in = new Intent(ConvertFileActivity.this, ConvertFileActivity.class);
		in.putExtra("MODE",STATUS.PREVIEW.ordinal());
		in.putExtra("CHARSET",charset);
		in.putExtra("DATA",array.toString());
		// The preview instance's RESULT_OK comes back through onActivityResult.
		startActivityForResult(in,PREVIEW_REQUEST);
	}

	/**
	 * Turns each of artist, title and album back into bytes with ISO-8859-1, one byte per char,
	 * then decodes those bytes with charSet. For example, the chars U+00C3 U+00A9 become the bytes
	 * 0xC3 0xA9, which UTF-8 reads as "é". It rewrites the rows in place, so each call works on
	 * the last result. A missing key skips that row.
	 */
	private void convertPreview(){
		for(int i=0; i<adapter.getItemsCount(); i++){
			JSONObject j = adapter.getItem(i);
			try {
				String artist = j.getString("artist");
				String title = j.getString("title");
				String album = j.getString("album");

				try {
					j.put("artist", new String(artist.getBytes("ISO-8859-1"), charSet));
					j.put("title", new String(title.getBytes("ISO-8859-1"), charSet));
					j.put("album", new String(album.getBytes("ISO-8859-1"), charSet));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on a worker thread. The first pass counts the ticked rows, so the progress text can
	 * show position and total.
	 */
	private void convert(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				int total = 0;
				// count
				for(int i=0; i<adapter.getItemsCount(); i++){
					JSONObject j = adapter.getItem(i);
					try {
						if(j.getBoolean("selected")){
							total++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				List<String> files = new ArrayList<String>();
				final List<String> failed = new ArrayList<String>();
				int seq = 1;
				for(int i=0; i<adapter.getItemsCount(); i++){
					JSONObject j = adapter.getItem(i);
					try {
						if(j.getBoolean("selected")){
							// For the third of five ticked files this reads "(3/5)". seq advances
							// only for ticked rows.
							final String msg = getString(R.string.msg_converting) + " (" +seq+"/"+total + ")";
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonUtils.showLoading(getSupportFragmentManager(), msg, false);
								}
							});

							// convertFile reports through the convertFailed field, not a return
							// value.
							convertFile(j, charSet);
							if(convertFailed){
								failed.add(j.getString("file"));
							} else {
								files.add(j.getString("filepath"));
								// Only converted files have their cached entry flushed by media id
								// and join the rescan list. Failures are kept by file name for the
								// toast.
								Music.flushCache(j.getLong("id"));
							}
							seq++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String [] file_list = new String[files.size()];
				files.toArray(file_list);
				// Rescans the rewritten paths so the media store reads the new tags. The callback
				// only logs each path and uri.
				MediaScannerConnection.scanFile(
					ConvertFileActivity.this
					, file_list
					, null
					, new MediaScannerConnection.OnScanCompletedListener() {
				        public void onScanCompleted(String path, Uri uri) {
				            Log.i("ExternalStorage", "Scanned " + path + ":");
				            Log.i("ExternalStorage", "-> uri=" + uri);
				        }
					}
				);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.hideLoading(getSupportFragmentManager());
						// Any failure shows the failed names and leaves the activity open. Only a
						// run with no failures sets RESULT_OK and finishes.
						if(!failed.isEmpty()){
							Toast.makeText(ConvertFileActivity.this, TextUtils.join(", ", failed), Toast.LENGTH_LONG).show();
							return;
						}
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Writes the row's artist, title and album into the file's ID3v2 tag, keeping any embedded
	 * picture.
	 */
	private void convertFile(JSONObject j, String charSet){

		// Starts as failed, so any caught exception leaves it true. Only the final rename can
		// clear it.
		convertFailed = true;
		try {
			String file = j.getString("filepath");
			Mp3File mp3file = new Mp3File(file, true);
			ID3v2 id3v2Tag;
			if (mp3file.hasId3v2Tag()) {
				id3v2Tag = mp3file.getId3v2Tag();
			} else {
				// A file with no ID3v2 tag loses its ID3v1 tag and gets a new v2.4 tag.
				mp3file.removeId3v1Tag();
				id3v2Tag = new ID3v24Tag();
				mp3file.setId3v2Tag(id3v2Tag);
			}

			// artist, title, album
			String artist = j.getString("artist");
			String title = j.getString("title");
			String album = j.getString("album");
			id3v2Tag.setArtist(artist);
			id3v2Tag.setTitle(title);
			id3v2Tag.setAlbum(album);

			// embedded album art
			MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
			// The picture is read with the platform retriever and set on the tag labelled
			// image/jpeg whatever its real format.
			metaRetriver.setDataSource(file);
			byte[] art = metaRetriver.getEmbeddedPicture();
			if (art != null) {
				id3v2Tag.setAlbumImage(art, "image/jpeg");
			}
			metaRetriver.release();

			// save to a temporary file, then replace the original
			String fileName = new File(file).getName();
			// The tag is saved to a prefixed copy in the same folder, e.g. "a.mp3" becomes
			// "[shary]a.mp3".
			String newFile = file.replace(fileName, "[shary]"+fileName);
			mp3file.save(newFile);
			// The original is deleted before the rename. Success depends only on whether the
			// rename worked.
			new File(file).delete();
			convertFailed = !new File(newFile).renameTo(new File(file));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (NotSupportedException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the preview instance reports success, the scan instance closes too.
		if(requestCode==PREVIEW_REQUEST && resultCode==RESULT_OK){
			finish();
		}
	}
}
