/*
 * Keeps one app-wide SQLite helper over a database file in the app's files directory, which is
 * copied from the app's assets when no readable copy exists there. Callers open() the connection
 * before the query and write methods, and call close() afterward. open() also runs onUpgrade in a
 * transaction when the stored schema version differs from DB_VERSION. Nearly every query filters
 * on the current user's id. getQuery maps the Query enum to shared SQL text, and saveMessage hands
 * chat messages to the chat store instead of writing them through this connection.
 */
package com.nortaria.android.controller.task;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.library.utils.DateUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class Database extends SQLiteOpenHelper {

	private static Database sInstance;

	private SQLiteDatabase mdb;
	private final Context context;
	/**
	 * Guards the asset copy and the reopen in open(), so a connection is never opened while the
	 * file is being written.
	 */
	private final Object mLock = new Object();;

	private static final String DB_NAME = "nortaria.sqlite";
	private static String DB_PATH;
	/**
	 * The schema version that open() compares against the file's stored version to decide whether
	 * onUpgrade runs.
	 */
	private static int DB_VERSION = 10;

	private Database(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;

		// DB_PATH is static but set only here, so every path-based method depends on getInstance
		// having built an instance first.
		DB_PATH = context.getFilesDir().getPath() + "/";

		// Any failure to open the file read-only counts as missing, so an unreadable file is
		// replaced by the asset copy.
		boolean dbexist = checkDataBase();

		if (!dbexist) {
			try {
				createDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Double-checked locking creates one instance; it is built with the application context so the
	 * singleton does not hold an activity.
	 */
	public static Database getInstance(Context context) {
		if (sInstance == null) {
			synchronized (Database.class) {
				if (sInstance == null) {
					sInstance = new Database(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	//Release instance, a new instance will be created when call getInstance()
	public static void releaseInstance() {
		sInstance = null;
	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			// The flag constants are separate bits, so adding them acts like a bitwise OR.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
					+ SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteCantOpenDatabaseException e) {
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
	 * Runs under mLock so open() cannot reach the file mid-copy; an IOException from the copy is
	 * caught and only printed here.
	 */
	public void createDatabase() throws IOException {
		synchronized (mLock) {
			try {
				copyDataBase();
				mdb = getReadableDatabase();
				mdb.setVersion(DB_VERSION);
				mdb.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the asset over any existing file at DB_PATH + DB_NAME in 1024-byte chunks.
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = context.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Synchronized on both the instance and mLock, and it reopens only when mdb is null or closed,
	 * so repeated calls reuse the live connection. When the stored version differs, onUpgrade runs
	 * in one transaction, so an exception in any step rolls all the steps back. For example,
	 * stored version 5 runs the steps for below 6, 7 and 9. A stored version above DB_VERSION runs
	 * no step but is still reset to DB_VERSION.
	 */
	public synchronized void open() throws SQLException {
		synchronized(mLock) {
			if (mdb == null || !mdb.isOpen()) {
				mdb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS + SQLiteDatabase.OPEN_READWRITE);
				int version = mdb.getVersion();
				if(version != DB_VERSION) {
					mdb.beginTransaction();
					try {
						onUpgrade(mdb, version, DB_VERSION);
						mdb.setTransactionSuccessful();
					} finally {
						mdb.endTransaction();
					}
				}
			}
		}
	}

	/**
	 * Returns mdb as it is, so the result is null before the first open().
	 */
	public SQLiteDatabase getDatabase() {
		return mdb;
	}

	public synchronized boolean isOpen() {
		return mdb != null && mdb.isOpen();
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.setVersion(DB_VERSION);
	}

	// 업그레이드시 로컬디비 업데이트
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			if(!CheckColumnExist(db, "message", "msg_room_id")) {
				db.execSQL("ALTER TABLE message ADD msg_room_id varchar default ''");
			}
		}
		if (oldVersion < 5) {
			if(!CheckColumnExist(db, "message", "msg_data")) {
				db.execSQL("ALTER TABLE message ADD msg_data varchar default ''");
			}
		}
		if (oldVersion < 6) {
			db.execSQL("CREATE TABLE IF NOT EXISTS music (local_id INTEGER, song_id INTEGER, regdate DATETIME)");
		}
		if (oldVersion < 7) {
			if(!CheckColumnExist(db, "music", "filesize")) {
				db.execSQL("ALTER TABLE music ADD filesize integer default 0");
			}
		}
		if (oldVersion < 9) {
			db.execSQL("DROP TABLE notification");
			// Existing notification rows are discarded; the new table keys rows on (usr_id,
			// not_id) and defaults not_read to 'N'.
			db.execSQL("CREATE TABLE notification (usr_id INTEGER  NOT NULL ," 
					+ "not_id VARCHAR NOT NULL ," 
					+ "not_type VARCHAR," 
					+ "not_data VARCHAR DEFAULT (null) ," 
					+ "not_alert varchar DEFAULT (null) ," 
					+ "not_date VARCHAR, " 
					+ "not_read CHAR DEFAULT 'N', " 
					+ "primary key(usr_id, not_id))");
		}

		// On the open() path, db and mdb are the same connection, so the version is set inside the
		// upgrade transaction.
		mdb.setVersion(DB_VERSION);
	}

	@SuppressLint("DefaultLocale")
	public static boolean CheckColumnExist(SQLiteDatabase db, String table, String column) {
		boolean bCheck = false;
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);

		if (cursor.moveToFirst()) {
			do {
				int colIndex = cursor.getColumnIndex("name");
				String colName = cursor.getString(colIndex);
				if (colName.toLowerCase(Locale.getDefault()).equals(column.toLowerCase())) {
					bCheck = true;
					break;
				}
			} while(cursor.moveToNext());
			cursor.close();
		} else {
			if(cursor != null)
				if(!cursor.isClosed()) {
					cursor.close();
				}
		}
		return bCheck;
	}

	private long getUserId() {
		return User.getUserIDX();
	}

	/**
	 * Each constant has a case in getQuery; a constant added without a case would map to an empty
	 * string.
	 */
	public enum Query {
		FRIEND_LIST_IN_MAIN_SCREEN, // 메인화면 친구 리스트
		CHATVIEW_INIT, // 채팅뷰 메세지 초기 셋 억세스
		CHATVIEW_NEW, // 채팅뷰 새로운 메세지 셋 억세스
		CHATVIEW_MORE, // 채팅뷰 더보기 (이전) 메세지 셋 억세스
		CHATVIEW_UPDATE_DATA, // 채팅뷰 메세지 데이터 (msg_idx를 가진) 업데이트셋 억세스
		MESSAGE_LIST_FOR_SENDING, // 전송해야 할 메세지 리스트 억세스
		MESSAGE_SENDING_INIT, // 전송 에러로 인해 재 전송 해야 할 메시지 재억세스
		SET_MESSAGE_SENDING, // 전송 중 상태 업데이트
		INBOX_LIST, // 채팅방/인박스 리스트 억세스
		CHATROOM_UNREAD_ROOMS, // 읽지 않은 룸에 대한 정보 억세스
		FRIEND_SELECT, // 친구 리스트 Select
		NOTIFICATION
	}

	/**
	 * The returned cursor belongs to the caller, who must close it; mdb must already be open.
	 */
	public Cursor getList(String query, String[] param) {
		return mdb.rawQuery(query, param);
	}

	public Cursor getList(Query query, String[] param) {
		return mdb.rawQuery(getQuery(query), param);
	}

	/**
	 * The param array must supply one value for each ? in the mapped SQL, in order.
	 */
	public void execSQL(Query query, String[] param) {
		String tmp = getQuery(query);
		mdb.execSQL(tmp, param);
	}

	public void execSQL(String query, String[] param) {
		mdb.execSQL(query, param);
	}

	public static String getQuery(Query q) {
		String s="";
		switch (q) {
		case FRIEND_LIST_IN_MAIN_SCREEN:
			s = "SELECT * FROM friend WHERE usr_id=? ORDER BY fri_song_start DESC, fri_name COLLATE NOCASE";
			break;
		case FRIEND_SELECT:
			s = "SELECT * FROM friend WHERE usr_id=? ORDER BY fri_name  COLLATE NOCASE";
			break;
		case CHATVIEW_INIT:
			// Three params: user id, room id and a row limit. The inner query takes the newest
			// rows by msg_idx and the outer one re-sorts them ascending, so a limit of 20 returns
			// the 20 latest messages, oldest first.
			s = 
			"SELECT * FROM ("
					+ "SELECT a.*, b.room_id, b.room_name FROM " 
					+ "message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id "
					+ "WHERE a.usr_id=? and b.room_id=? ORDER BY a.msg_idx DESC limit 0, ?) ORDER BY msg_idx";
			break;
		// Returns messages after the given msg_idx, oldest first; the params are user id, room id
		// and that index.
		case CHATVIEW_NEW:
			s = 
			"SELECT a.*, b.room_id, b.room_name FROM " 
					+ "message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id "
					+ " WHERE a.usr_id=? and b.room_id=? and a.msg_idx>? ORDER BY a.msg_idx ";
			break;
		case CHATVIEW_MORE:
			// Four params: user id, room id, an upper msg_idx bound (excluded) and a limit. Unlike
			// CHATVIEW_INIT, the outer sort is descending, so rows come newest first.
			s=
			"SELECT * FROM (" 
					+ "SELECT a.*, b.room_id, b.room_name FROM " 
					+ "message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id "
					+ " WHERE a.usr_id=? and b.room_id=? and a.msg_idx<? ORDER BY a.msg_idx DESC limit 0, ?) ORDER BY msg_idx desc";
			break;
		case CHATVIEW_UPDATE_DATA:
			// Uses >= so the message at the given msg_idx is included with those after it.
			s=
			"SELECT a.*, b.room_id, b.room_name FROM " 
					+ "message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id "
					+ "WHERE a.usr_id=? and b.room_id=? and a.msg_idx>=? ORDER BY a.msg_idx";
			break;
		case MESSAGE_LIST_FOR_SENDING:
			// These three queries cover only the user's own messages; SET_MESSAGE_SENDING moves
			// every 'N' row to 'S', and MESSAGE_SENDING_INIT moves every 'S' row back to 'N'.
			s = "SELECT * FROM message WHERE usr_id=? and msg_sent='N' and msg_sender_id=usr_id";
			break;
		case SET_MESSAGE_SENDING:
			s = "UPDATE message SET msg_sent='S' WHERE usr_id=? and msg_sent='N' and msg_sender_id=usr_id";
			break;
		case MESSAGE_SENDING_INIT:
			s = "UPDATE message SET msg_sent='N' WHERE usr_id=? and msg_sent='S' and msg_sender_id=usr_id";
			break;
		case INBOX_LIST:
			// The inner join on room_last_msg_id leaves out rooms whose last message is not in the
			// message table. The photo comes from the friend linked to the room member with seq 1,
			// or is '' when there is none.
			s = 
				"SELECT a.room_id, a.room_name, a.room_isgroup, a.room_unreadcnt, "
					+ "b.msg_id, b.msg_sender_id, b.msg_sender_name, b.msg_type, "
					+ "b.msg_text, b.msg_sent, b.msg_file, b.msg_data, b.msg_date, "
					+ "ifnull(d.fri_photo,'') photo "
					+ " FROM chatroom a "
					+ " JOIN message b ON a.usr_id=b.usr_id and a.room_last_msg_id=msg_id "
					+ " LEFT OUTER JOIN chatroom_user c ON a.usr_id=c.usr_id and a.room_id=c.room_id AND c.seq=1 "
					+ " LEFT OUTER JOIN friend d ON c.usr_id=d.usr_id and c.fri_id=d.fri_id AND c.seq=1 "
					+ " WHERE a.usr_id=? ORDER BY msg_date DESC";
			break;
		case CHATROOM_UNREAD_ROOMS:
			s=
					"SELECT room_id, room_name, room_isgroup, room_unreadcnt "
							+ "FROM chatroom"
							+ " WHERE usr_id=? and room_unreadcnt>0" 
							+ " ORDER BY room_last_msg_id DESC";
			break;
		case NOTIFICATION:
			s = "SELECT * FROM notification WHERE usr_id=? ORDER BY not_date DESC ";
			break;
		default:
			break;
		}

		return s;
	}

	public void deleteFriend(long del_idx) {
		String sql = "DELETE FROM friend WHERE usr_id=? and fri_id=?";
		String[] params = new String[]{"" + getUserId(), "" + del_idx};

		mdb.execSQL(sql, params);
	}

	/**
	 * Finds the highest msg_id among other people's unread messages in the room whose read flag
	 * has not been sent; it returns null when there is none.
	 */
	public String getLastMessageReadIdToSend(String room_id) {
		String query = "SELECT max(msg_id) FROM message " + " WHERE usr_id=? and msg_sender_id<>usr_id and msg_room_id=? and msg_read='N' and msg_read_sent='N'";

		// This method and the other self-contained ones below call open() first and close() in a
		// finally block.
		open();

		Cursor c=null;
		String result=null;

		try {
			c = mdb.rawQuery(query, new String[] { "" + getUserId(), room_id });
			if (c.moveToFirst()){
				// max() always yields one row, holding NULL when nothing matches, hence the null
				// check.
				if(c.getString(0) != null)
					result = c.getString(0);
			}
		} finally {
			if(c!=null) c.close();
			close();
		}

		return result;
	}

	public int getFriendSongBadgeCount() {
		int cnt = 0;

		open();

		Cursor c=null;

		try {
			// fri_song_end is compared as text against the current time in the server format, so
			// the stored values must use that same format for the comparison to hold.
			c = mdb.rawQuery("SELECT count(fri_id) FROM friend "
					+ "WHERE usr_id=? and fri_song_end>?", new String[] { "" + getUserId(), DateUtils.getUTCTimeServerFormat(new Date()) });
			if (c.moveToFirst())
				cnt = c.getInt(0);
		} finally {
			if(c!=null) c.close();
			close();
		}

		return cnt;
	}

	public int getNotificationBadgeCount() {
		int cnt = 0;
		open();

		try {
			Cursor c = mdb.rawQuery("SELECT count(not_id) FROM notification " + "WHERE usr_id=? and not_read='N'", new String[] { "" + getUserId() });
			if (c.moveToFirst())
				cnt = c.getInt(0);
			c.close();
		} finally {
			close();
		}

		return cnt;
	}

	/**
	 * Like most methods below, this does not call open(), so the caller must have opened the
	 * database.
	 */
	public boolean checkMessageExists(String msg_id) {
		int count = 0;
		Cursor c = mdb.rawQuery("SELECT count(msg_id) FROM message WHERE usr_id=? and msg_id=?", new String[] { "" + getUserId(), msg_id });
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count <= 0 ? false : true;
	}

	public void saveMatchedSongInfo(long localId, long registeredId, long fileSize) {
		open();

		try{
			// Deleting first leaves a single music row per local_id; these rows are not scoped by
			// user.
			mdb.execSQL("DELETE FROM music WHERE local_id=?", new String[]{String.valueOf(localId)});
			ContentValues vals = new ContentValues();
			vals.put("local_id", localId);
			vals.put("song_id", registeredId);
			vals.put("filesize", fileSize);
			vals.put("regdate", DateUtils.getUTCTimeServerFormat(new Date()));
			mdb.insert("music", null, vals);
		}finally {
			close();
		}
	}

	public String getFriendName(Long fri_id) {
		// The name stays "Unknown" when no friend row matches.
		String fri_name = "Unknown";

		Cursor c = mdb.rawQuery("SELECT fri_name FROM friend WHERE usr_id=? and fri_id=?", new String[] { "" + getUserId(), "" + fri_id });
		if (c.moveToFirst())
			fri_name = c.getString(0);
		c.close();

		return fri_name;
	}

	/**
	 * Member rows with seq 1 are the ones INBOX_LIST uses for the room's photo.
	 */
	private void addChatRoomMember(String room_id, Long fri_id, int seq) {

		ContentValues vals = new ContentValues();
		vals.put("usr_id", getUserId());
		vals.put("room_id", room_id);
		vals.put("fri_id", fri_id);
		vals.put("seq", seq);
		mdb.insert("chatroom_user", null, vals);

	}

	public void createGroupRoomIfNotExist(String room_id) {
	}

	public void updateChatRoomForNewMessage(String room_id, String msg_id) {

		// Recounts the unread messages instead of incrementing, so repeated calls for the same
		// message leave an exact count. It also sets room_last_msg_id, which INBOX_LIST joins on.
		mdb.execSQL("UPDATE chatroom SET room_unreadcnt=(select count(msg_id) FROM message WHERE usr_id=? and msg_room_id=? and msg_sender_id<>usr_id and msg_read='N'), room_last_msg_id=? WHERE usr_id=? and room_id=?", new String[] { "" + getUserId(),
				room_id, "" + msg_id, "" + getUserId(), room_id });

	}

	public int getChatroomBadgeCount(String room_id) {
		int cnt = 0;

		open();

		try {

			Cursor c = mdb.rawQuery("SELECT room_unreadcnt FROM chatroom WHERE usr_id=? and room_id=?", new String[] { "" + getUserId(), room_id });
			if (c.moveToFirst())
				cnt = c.getInt(0);
			c.close();

		} finally {
			close();
		}

		return cnt;
	}

	public boolean checkFriendExists(Long id) {
		int count = 0;
		Cursor c = mdb.rawQuery("SELECT count(fri_id) FROM friend WHERE usr_id=? and fri_id=?", new String[] { "" + getUserId(), "" + id });
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count <= 0 ? false : true;
	}

	/**
	 * Updates an existing friend or inserts a new one. The song strings must not be null because
	 * equals is called on them. An empty string keeps the existing value on update and the column
	 * default on insert. fri_isdel is set to 'N' either way, so after setFlagFriendForFullSync
	 * marks every friend 'Y', friends saved again survive removeFriendWithExcept.
	 */
	public void saveFriend(Long mem_idx, String mem_name, String mem_photo, String current_song_title, String current_song_artist, String current_song_start, String current_song_end,
			Long current_song_duration) {

		ContentValues vals = new ContentValues();

		if (this.checkFriendExists(mem_idx)) {
			vals.put("fri_name", mem_name);
			vals.put("fri_photo", mem_photo);
			if (!current_song_title.equals(""))
				vals.put("fri_song_title", current_song_title);
			if (!current_song_artist.equals(""))
				vals.put("fri_song_artist", current_song_artist);
			if (!current_song_start.equals(""))
				vals.put("fri_song_start", current_song_start);
			if (!current_song_end.equals(""))
				vals.put("fri_song_end", current_song_end);
			vals.put("fri_song_duration", current_song_duration);
			vals.put("fri_isdel", "N");

			mdb.update("friend", vals, "usr_id=? and fri_id=?", new String[] { "" + getUserId(), "" + mem_idx });
		} else {
			vals.put("usr_id", getUserId());
			vals.put("fri_id", mem_idx);
			vals.put("fri_name", mem_name);
			vals.put("fri_photo", mem_photo);
			if (!current_song_title.equals(""))
				vals.put("fri_song_title", current_song_title);
			if (!current_song_artist.equals(""))
				vals.put("fri_song_artist", current_song_artist);
			if (!current_song_start.equals(""))
				vals.put("fri_song_start", current_song_start);
			if (!current_song_end.equals(""))
				vals.put("fri_song_end", current_song_end);
			vals.put("fri_song_duration", current_song_duration);
			// Only newly inserted friends get fri_isnew 'Y'.
			vals.put("fri_isnew", "Y");
			vals.put("fri_isdel", "N");
			mdb.insert("friend", null, vals);
		}

		return;
	}

	public void setFlagFriendForFullSync() {
		// The user id is a number, so it is concatenated into the SQL without quotes.
		mdb.execSQL("UPDATE friend SET fri_isdel='Y' WHERE usr_id=" + getUserId());
	}

	public void removeFriendWithExcept() {
		mdb.execSQL("DELETE FROM friend WHERE usr_id=" + getUserId() + " AND fri_isdel='Y'");
	}

	public boolean checkNotificationExists(String id) {

		int count = 0;
		Cursor c = mdb.rawQuery("SELECT count(not_id) FROM notification WHERE usr_id=? and not_id=?", new String[] { "" + getUserId(), id });
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count <= 0 ? false : true;
	}

	/**
	 * A not_id that already exists for this user is ignored; not_read takes the column default
	 * 'N'.
	 */
	public void saveNotification(String not_id, String not_type, String not_data, String not_alert, String not_date) {

		ContentValues vals = new ContentValues();

		if (!checkNotificationExists(not_id)) {

			vals.put("usr_id", getUserId());
			vals.put("not_id", not_id);
			vals.put("not_type", not_type);
			vals.put("not_data", not_data);
			vals.put("not_alert", not_alert);
			vals.put("not_date", not_date);

			mdb.insert("notification", null, vals);
		}

		return;
	}

	public void setNotificationReadAll() {

		mdb.execSQL("UPDATE notification SET not_read='Y' WHERE usr_id=?", new String[] { getUserId() + "" });
		// Deletes this user's rows whose rowid falls outside the 1000 highest rowids in the whole
		// table.
		mdb.execSQL("DELETE FROM notification WHERE usr_id=? and rowid not in (SELECT rowid FROM notification ORDER BY rowid desc limit 1000)", new String[] { getUserId() + "" });
	}

	public void clearBadgeForRoomAndBroadcast(String room_id) {

		open();

		try {
			// Both updates share one transaction, so the message flags and the room's zero count
			// change together or not at all.
			mdb.beginTransaction();

			try {
				mdb.execSQL("UPDATE message SET msg_read='Y' WHERE usr_id=? and msg_sender_id<>usr_id and msg_room_id=?", new String[] { "" + getUserId(), room_id });
				mdb.execSQL("UPDATE chatroom SET room_unreadcnt=0 WHERE usr_id=? and room_id=?", new String[] { "" + getUserId(), room_id });

				mdb.setTransactionSuccessful();

			} finally {
				mdb.endTransaction();
			}

		} finally {
			close();
		}

		return;
	}


	/**
	 * The caller closes the cursor; the database must already be open.
	 */
	public Cursor getFriend(long friendId) {
		return mdb.rawQuery("SELECT fri_id, fri_name, fri_photo FROM friend " +
				"WHERE usr_id=? and fri_id=?", new String[] { String.valueOf(getUserId()), String.valueOf(friendId) });
	}

	/**
	 * Synchronized on the instance like open(). Title and artist are always written, while start
	 * and end are written only when non-empty.
	 */
	public synchronized void updateFriendCurrentSong(Long fri_id, long current_song_id, String current_song_title, String current_song_artist, String current_song_start, String current_song_end,
			Long current_song_duration) {

		ContentValues vals = new ContentValues();
		vals.put("fri_song_id", current_song_id);
		vals.put("fri_song_title", current_song_title);
		vals.put("fri_song_artist", current_song_artist);
		if (!current_song_start.equals(""))
			vals.put("fri_song_start", current_song_start);
		if (!current_song_end.equals(""))
			vals.put("fri_song_end", current_song_end);
		vals.put("fri_song_duration", current_song_duration);

		mdb.update("friend", vals, "usr_id=? and fri_id=?", new String[] { "" + getUserId(), "" + fri_id });

		return;
	}

	public void updateMessageData(long msg_idx, String msg_data) {
		ContentValues vals = new ContentValues();
		vals.put("msg_data", msg_data);
		mdb.update("message", vals, "usr_id=? and msg_idx=?", new String[] { "" + getUserId(), "" + msg_idx });
	}

	/**
	 * Files a message in the chat store. An empty room id means a one-to-one chat, filed under
	 * the sender's id; the room is created when it is missing. A message from someone else is
	 * stored unread. Returns the room id it is filed under.
	 */
	public String saveMessage(String msg_id, String msg_date, String msg_file, long msg_sender_id,
			String msg_sender_name, String msg_room_id, String msg_type, String msg_text,
			String msg_sent, String msg_data) {
		// This method sends no SQL through mdb itself; the room is fetched or created through
		// ChatRoomManager before ChatStore saves the message and the room's last message.
		ChatMessage message = toChatMessage(msg_id, msg_date, msg_file, msg_sender_id, msg_sender_name,
				msg_room_id, msg_type, msg_text, msg_sent, msg_data);
		ChatRoomManager.getInstance().getChatRoomSync(message.getRoomId(), msg_sender_name);
		ChatStore.getInstance().saveMessage(message.getRoomId(), message);
		ChatStore.getInstance().updateChatRoomLastMessage(message);
		return message.getRoomId();
	}

	public static ChatMessage toChatMessage(String msg_id, String msg_date, String msg_file, long msg_sender_id,
			String msg_sender_name, String msg_room_id, String msg_type, String msg_text,
			String msg_sent, String msg_data) {
		// msg_room_id and msg_type must not be null. For example, a message from sender 42 with
		// room "" is filed under room "42". Type "4" parses msg_data as share data and type "2" as
		// YouTube data; any other type leaves both null. The user's own messages keep msg_sent,
		// while others become UNREAD.
		if (msg_room_id.equals("")) {
			msg_room_id = String.valueOf(msg_sender_id);
		}
		return new ChatMessage(msg_id, com.nortaria.android.utils.DateUtils.parseUTCDate(msg_date), msg_text, msg_file,
				msg_type, msg_sender_id, msg_sender_name, msg_room_id,
				msg_type.equals("4") ? GsonParser.getInstance().fromJson(msg_data, ChatMessageShareData.class) : null,
				msg_type.equals("2") ? GsonParser.getInstance().fromJson(msg_data, ChatMessageYoutubeData.class) : null,
				msg_sender_id == User.getUserIDX() ? msg_sent : ChatMessage.UNREAD);
	}
}
