/*
 * Records a match between a local song and a remote song id by inserting a row, stamped with a UTC
 * time, into the music table on a background thread.
 */
package com.nortaria.android.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.task.Database;

import java.util.Date;

public class TaskSaveMatchedSong extends AsyncTask<Long, Integer, Void>{

	Context mContext;

	public TaskSaveMatchedSong(Context _context) {
		mContext = _context;		
	}

	@Override
	protected Void doInBackground(Long... params) {
		// Callers pass exactly this order: local id, remote id, file size; fewer than three values
		// throws an index exception.
		long local_id = params[0];
		long remote_id = params[1];
		long fileSize = params[2];
		
		Database db = Database.getInstance(mContext);
		db.open();
		try {
			ContentValues vals = new ContentValues();
			vals.put("local_id", local_id);
			vals.put("song_id", remote_id);
			vals.put("filesize", fileSize);
			vals.put("regdate", Lib.getUTCTimeServerFormat(new Date()));

			db.getDatabase().insert("music", null, vals);
		}finally{
			db.close();
		}
		
		return null;
	}

}
