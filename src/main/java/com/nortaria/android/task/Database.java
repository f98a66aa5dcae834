/*
 * Keeps a per-user SQLite store for friends, chat rooms, messages, music rows and notifications,
 * copying the bundled asset file into the app files directory the first time and upgrading its
 * schema when the stored version differs from DB_VERSION. One shared instance comes from
 * getInstance, and every query goes through the single mdb handle, scoped to the user id captured
 * when the instance was built. Methods that call open() themselves also call close() at the end;
 * the rest use mdb directly, so open() must have run first or mdb may be null. Saving a message
 * also creates its chat room if needed and refreshes that room's unread count and last message id.
 * The friend full-sync methods must run in the order flag, save, remove.
 */
package com.nortaria.android.task;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class Database extends SQLiteOpenHelper {


    // Directory holding the database file, set from the app's files dir
    private static String DB_PATH;
    /**
     * Target schema version; open() compares the file's stored user_version with it and runs
     * onUpgrade on any mismatch.
     */
    private static int DB_VERSION = 9;
    private static Database sInstance;

    /**
     * Shared handle for every query. It stays null until open() or createDatabase assigns it, so
     * methods that don't call open() need a prior open().
     */
    private SQLiteDatabase mdb;
    private final Context context;
    /**
     * Captured once in the constructor, so a change of logged-in user is only seen after
     * releaseInstance and a new getInstance.
     */
    private long user_id;

    /**
     * Lazily builds the single instance under a class lock, re-checking inside the lock so two
     * racing callers construct it only once, and hands it the application context rather than the
     * caller's.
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

    /**
     * Drops the shared reference; the next getInstance builds a fresh instance, which re-reads the
     * user id and repeats the existence check and copy.
     */
    public static void releaseInstance(){
        sInstance = null;
    }
    /**
     * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    private Database(Context context) {

        // The helper is registered under the same file name that checkDataBase, copyDataBase and
        // open() build from DB_PATH.
        super(context, "nortaria.sqlite", null, DB_VERSION);
        this.context = context;
        user_id = User.getUserIDX(context);
        // DB_PATH must be set before checkDataBase below, because every path in this class is
        // built from it.
        DB_PATH = context.getFilesDir().getPath() + "/";
        // /data/data/com.nortaria.android/files
        boolean dbexist = checkDataBase();
        // The bundled asset is copied only when no readable database file exists at DB_PATH; a
        // failed copy is printed and construction still completes.
        if (!dbexist) {
            try {
                createDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;
        try {
            // A missing or unreadable file makes openDatabase throw SQLiteException, leaving
            // checkDB null, so the method returns false; a successful read-only open is closed
            // right away and counts as existing.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + "nortaria.sqlite", null, SQLiteDatabase.OPEN_READONLY |  SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDatabase() throws IOException {
        try {
            copyDataBase(); //copy my db to app dir, once.
            // After the copy, the helper's readable database is opened so its user_version can be
            // set to DB_VERSION, and it is then closed again, leaving mdb assigned but closed.
            mdb = this.getReadableDatabase();
            mdb.setVersion(DB_VERSION);
            mdb.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. This is done by transfering
     * bytestream.
     * */
    private void copyDataBase() throws IOException {

        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open("nortaria.sqlite");

        // Path to the just created empty db
        String outFileName = DB_PATH + "nortaria.sqlite";

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile; set length = size of one chunk that is transfered; I choosed 1K
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read returns -1 at end of stream; a 2500-byte asset is
        // written as 1024, 1024 and 452 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * start database connection (if closed or isn't opened)
     *
     * @throws SQLException
     */
    public synchronized void open() throws SQLException {
        // Reopens only when there is no handle or the last one is closed, so repeated calls reuse
        // a live connection.
        if (mdb == null || !mdb.isOpen()) {
            mdb = SQLiteDatabase.openDatabase(DB_PATH + "nortaria.sqlite", null, SQLiteDatabase.OPEN_READWRITE |  SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            int version = mdb.getVersion();
            // The stored version comes from the file itself, so an asset shipped at version 5 runs
            // the version 6, 7 and 9 steps of onUpgrade. The whole upgrade runs in one transaction
            // and is rolled back if any step throws.
            if (version != DB_VERSION) {
                mdb.beginTransaction();
                try {
                    onUpgrade(mdb, version, DB_VERSION);
                    mdb.setTransactionSuccessful();
                }
                finally {
                    mdb.endTransaction();
                }
            }
        }
    }

    public SQLiteDatabase getDatabase(){
        return mdb;
    }

    /**
     * database connection is open now?
     *
     * @return true: database opened, false: database closed
     */
    public synchronized boolean isOpen() {
        return mdb != null && mdb.isOpen();
    }

    /**
     * close the database connection (if opened)
     */
    @Override
    public synchronized void close() {
        // do not close database: single db connection and do it own db connection methods
        super.close();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database. sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the helper itself has to create a new empty file; it just stamps the
        // current version and creates no tables.
        db.setVersion(DB_VERSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database .sqlite.SQLiteDatabase , int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded by the version that introduced it, so upgrading from any older
        // version applies every later step in order. For example, from 1 all steps run, from 6
        // only the filesize and notification steps. The column checks skip ALTER TABLE when the
        // column is already there, since adding a duplicate column throws. Versions 3, 4 and 8
        // have no step.
        if(oldVersion<2)
            if(!CheckColumnExist(db,"message", "msg_room_id"))
                db.execSQL("ALTER TABLE message ADD msg_room_id varchar default ''");

        if(oldVersion<5)
            if(!CheckColumnExist(db,"message", "msg_data"))
                db.execSQL("ALTER TABLE message ADD msg_data varchar default ''");

        if(oldVersion<6)
            db.execSQL("CREATE TABLE IF NOT EXISTS music (local_id INTEGER, song_id INTEGER, regdate DATETIME)");

        if(oldVersion<7)
            if(!CheckColumnExist(db,"music", "filesize"))
                db.execSQL("ALTER TABLE music ADD filesize integer default 0");

        // The notification table is dropped and rebuilt with a composite key on usr_id and not_id,
        // so every stored notification is discarded during this step.
        if(oldVersion<9){
            db.execSQL("DROP TABLE notification");
            db.execSQL("CREATE TABLE notification (usr_id INTEGER  NOT NULL ,not_id VARCHAR NOT NULL ,not_type VARCHAR,not_data VARCHAR DEFAULT (null) ,not_alert varchar DEFAULT (null) ,not_date VARCHAR, not_read CHAR DEFAULT 'N', primary key(usr_id, not_id))");
        }

        // When reached from open(), mdb is the same handle as db, so this records the new version
        // inside the upgrade transaction.
        mdb.setVersion(DB_VERSION);
    }

    @SuppressLint("DefaultLocale")
    public static boolean CheckColumnExist(SQLiteDatabase db, String table, String column) {
        boolean flag = false;
        Cursor _Cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if(_Cursor.moveToFirst()) {
            do {
                int columnIndex = _Cursor.getColumnIndex("name");
                String _Curr_cloumn = _Cursor.getString(columnIndex);
                // Both sides are lower-cased, so "MSG_DATA" matches a column named msg_data.
                if (_Curr_cloumn.toLowerCase(Locale.getDefault()).equals(column.toLowerCase())) {
                    flag = true;
                    break;
                }
            } while (_Cursor.moveToNext());
            _Cursor.close();
        }else if(_Cursor != null && !_Cursor.isClosed()){
            _Cursor.close();
        }

        return flag;
    }

    /**
     * Keys for the canned statements in getQuery; each statement's parameters must be passed in
     * the order of its placeholders, with usr_id always first.
     */
    public enum Query {
        FRIEND_LIST_IN_MAIN_SCREEN,
        CHATVIEW_INIT,
        CHATVIEW_NEW,
        CHATVIEW_MORE,
        CHATVIEW_UPDATE_DATA,
        MESSAGE_LIST_FOR_SENDING,
        MESSAGE_SENDING_INIT,
        SET_MESSAGE_SENDING,
        INBOX_LIST,
        CHATROOM_UNREAD_ROOMS,
        CHATROOM_CURRENT_PLAY_LIST,
        FRIEND_SELECT,
        NOTIFICATION
    }

    /**
     * Runs raw SQL on mdb, which must already be open; the caller owns the returned cursor and
     * must close it.
     */
    public Cursor getList(String query, String[] params) {
        Cursor c;
            c = mdb.rawQuery(query, params);

        return c;
    }

    /**
     * Resolves the enum to its SQL text and runs it as a query; the cursor belongs to the caller.
     */
    public Cursor getList(Query query, String[] params) {
        Cursor c;
        String tmp = getQuery(query);
            c = mdb.rawQuery(tmp, params);
        return c;
    }

    public void execSQL(Query query, String[] params) {
        String tmp = getQuery(query);
            mdb.execSQL(tmp, params);
        return;
    }

    public void execSQL(String query, String[] params) {
            mdb.execSQL(query, params);
        return;
    }

    /**
     * Maps each Query constant to a fixed SQL string. Every constant has its own case, so the
     * empty-string default is not reached with a non-null value, and a null argument throws
     * NullPointerException at the switch.
     */
    public static String getQuery(Database.Query q) {
        String s;
        switch (q) {
            // main list
            case FRIEND_LIST_IN_MAIN_SCREEN:
                s = "SELECT * FROM friend WHERE usr_id=? ORDER BY fri_song_start DESC, fri_name COLLATE NOCASE";
                break;

            case FRIEND_SELECT:
                s = "SELECT * FROM friend WHERE usr_id=? ORDER BY fri_name  COLLATE NOCASE";
                break;

            case CHATVIEW_INIT:
                // Parameters are user id, room id and a row limit. The inner query takes the
                // newest rows by msg_idx and the outer one reverses them, so a limit of 30 returns
                // the room's latest 30 messages oldest first.
                s = "SELECT * FROM (SELECT a.*, b.room_id, b.room_name FROM message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id WHERE a.usr_id=? and b.room_id=? ORDER BY a.msg_idx DESC limit 0, ?) ORDER BY msg_idx";
                break;
            case CHATVIEW_NEW:
                // Fetches rows with msg_idx strictly above the last one shown, in ascending order,
                // for appending newly arrived messages.
                s = "SELECT a.*, b.room_id, b.room_name FROM message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id  WHERE a.usr_id=? and b.room_id=? and a.msg_idx>? ORDER BY a.msg_idx ";
                break;
            case CHATVIEW_MORE:
                // Pages backwards: rows with msg_idx below the given one, newest first, capped by
                // the final limit parameter.
                s = "SELECT * FROM (SELECT a.*, b.room_id, b.room_name FROM message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id  WHERE a.usr_id=? and b.room_id=? and a.msg_idx<? ORDER BY a.msg_idx DESC limit 0, ?) ORDER BY msg_idx desc";
                break;
            case CHATVIEW_UPDATE_DATA:
                // Uses >= instead of >, so the row at the given msg_idx is returned again together
                // with everything after it.
                s = "SELECT a.*, b.room_id, b.room_name FROM message a JOIN chatroom b ON a.usr_id=b.usr_id and a.msg_room_id=b.room_id WHERE a.usr_id=? and b.room_id=? and a.msg_idx>=? ORDER BY a.msg_idx";
                break;
            case MESSAGE_LIST_FOR_SENDING:
                // Outgoing rows are those whose sender is the owning user; 'N' marks unsent
                // messages.
                s = "SELECT * FROM message WHERE usr_id=? and msg_sent='N' and msg_sender_id=usr_id";
                break;
            case SET_MESSAGE_SENDING:
                // Marks every pending outgoing message as 'S' so a send pass does not pick them up
                // twice.
                s = "UPDATE message SET msg_sent='S' WHERE usr_id=? and msg_sent='N' and msg_sender_id=usr_id";
                break;
            case MESSAGE_SENDING_INIT:
                // Turns 'S' back into 'N', so messages left mid-send are queued again.
                s = "UPDATE message SET msg_sent='N' WHERE usr_id=? and msg_sent='S' and msg_sender_id=usr_id";
                break;
            case INBOX_LIST:
                // Joins each room to its last message through room_last_msg_id, and takes the
                // photo of the member with seq 1 (an empty string when there is none), newest
                // message first.
                s = "SELECT a.room_id, a.room_name, a.room_isgroup, a.room_unreadcnt, b.msg_sender_name, b.msg_type, b.msg_text, b.msg_date, ifnull(d.fri_photo,'') photo  FROM chatroom a  JOIN message b ON a.usr_id=b.usr_id and a.room_last_msg_id=msg_id  LEFT OUTER JOIN chatroom_user c ON a.usr_id=c.usr_id and a.room_id=c.room_id AND c.seq=1  LEFT OUTER JOIN friend d ON c.usr_id=d.usr_id and c.fri_id=d.fri_id AND c.seq=1  WHERE a.usr_id=? ORDER BY msg_date DESC";
                break;
            case CHATROOM_UNREAD_ROOMS:
                // The second parameter excludes one room id, typically the room already shown,
                // from the unread list.
                s = "SELECT room_id FROM chatroom WHERE usr_id=? and room_unreadcnt>0 and room_id<>? ORDER BY room_last_msg_id DESC";
                break;
            case CHATROOM_CURRENT_PLAY_LIST:
                s = "SELECT * FROM friend WHERE usr_id=? and ";
                break;

            case NOTIFICATION:
                s = "SELECT * FROM notification WHERE usr_id=? ORDER BY not_date DESC ";
                break;
            default:
                s = "";
                break;
        }
        return (s);
    }

    /**
     * Uses mdb directly, so open() must have run; the row is matched on both the cached user id
     * and the friend id.
     */
    public void deleteFriend(long id) {
        mdb.execSQL("DELETE FROM friend WHERE usr_id=? and fri_id=?" , new String[] {""+user_id, ""+id});
    }

    public String getLastMessageReadIdToSend(String roomId) {
        // max() over no matching rows yields one NULL row, so result stays null when every
        // incoming message in the room is read or already reported.
        String query = "SELECT max(msg_id) FROM message  WHERE usr_id=? and msg_sender_id<>usr_id and msg_room_id=? and msg_read='N' and msg_read_sent='N'";
        String result=null;
        Cursor c = null;
        open();
        try {
            c = mdb.rawQuery(query, new String[]{"" + user_id, roomId });
            if (c.moveToFirst()) {
                if (c.getString(0) != null) {
                    result = c.getString(0);
                }
            }

        } finally {
            if (c != null)
                c.close();
            close();
        }
        return result;
    }

    public void deleteMessages(String room_id) {
        open();
        try {
            // Removes the room's members, the room and its messages one statement at a time
            // without a transaction, then recomputes the message badge before closing.
            mdb.execSQL("DELETE FROM chatroom_user WHERE usr_id=? and room_id=?", new String[]{"" + user_id, room_id});
            mdb.execSQL("DELETE FROM chatroom WHERE usr_id=? and room_id=?", new String[]{"" + user_id, room_id});
            mdb.execSQL("DELETE FROM message WHERE usr_id=? and msg_room_id=?", new String[]{"" + user_id, room_id});
            BadgeHelper.calcMessageBadgeCount(context);
        } finally {
            close();
        }
    }

    public int getFriendSongBadgeCount() {
        int cnt = 0;
        open();

        Cursor c = null;
        try {
            // fri_song_end is compared against the current time in the server's UTC format, so
            // this counts friends whose song is still playing as of now.
            c = mdb.rawQuery("SELECT count(fri_id) FROM friend WHERE usr_id=? and fri_song_end>?"
                    , new String[] {""+user_id,DateUtils.getUTCTimeServerFormat(new Date())});
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();
            close();
        }
        return cnt;
    }

    public int getMessageBadgeCount() {
        int cnt = 0;
        open();
        try {
            // Counts unread incoming messages across every room, the total behind the message
            // badge.
            Cursor c = mdb.rawQuery("SELECT count(msg_id) FROM message WHERE usr_id=? and msg_sender_id<>usr_id and msg_read='N'"
                    , new String[]{"" + user_id});
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
            c.close();
        }
        finally {
            close();
        }
        return cnt;
    }

    public int getNotificationBadgeCount() {
        int cnt = 0;
        open();
        try {
            // Counts notifications still flagged 'N'; setNotificationReadAll clears them all at
            // once.
            Cursor c = mdb.rawQuery("SELECT count(not_id) FROM notification WHERE usr_id=? and not_read='N'"
                    , new String[]{"" + user_id});
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
            c.close();
        }
        finally {
            close();
        }
        return cnt;
    }


    /**
     * Returns whether count > 0; the exists/!exists pair only turns the count into true or false.
     * Needs an open mdb.
     */
    public boolean checkMessageExists(String msg_id) {
        boolean exists = true;
        int count = 0;

        Cursor c = mdb.rawQuery("SELECT count(msg_id) FROM message WHERE usr_id=? and msg_id=?",
                new String[]{"" + user_id, msg_id});
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0 ? exists : !exists;
    }

    public String getFriendName(Long fri_id) {
        // Falls back to "Unknown" when the friend row is missing, which is the name a new
        // peer-to-peer room then gets.
        String fri_name = "Unknown";

        Cursor c = mdb
                .rawQuery("SELECT fri_name FROM friend WHERE usr_id=? and fri_id=?",
                        new String[]{"" + user_id, "" + fri_id});
        if (c.moveToFirst()) {
            fri_name = c.getString(0);
        }

        c.close();

        return fri_name;
    }

    /**
     * The room starts with no unread messages and an empty last message id;
     * updateChatRoomForNewMessage fills both once a message is saved.
     */
    private void createRoom(String roomId, String roomName,
                                   boolean isGroup) {
        ContentValues vals = new ContentValues();
        vals.put("usr_id", user_id);
        vals.put("room_id", roomId);
        vals.put("room_unreadcnt", 0);
        vals.put("room_last_msg_id", "");
        vals.put("room_name", roomName);
        vals.put("room_isgroup", false);
        mdb.insert("chatroom", null, vals);
    }

    private void addChatRoomMember(String roomId, Long fri_id,
                                          int seq) {
        ContentValues vals = new ContentValues();
        vals.put("usr_id", user_id);
        vals.put("room_id", roomId);
        vals.put("fri_id", fri_id);
        vals.put("seq", seq);

        mdb.insert("chatroom_user", null, vals);
    }

    /**
     * Peer-to-peer rooms are keyed as "friend:" plus the friend id, e.g. "friend:42". The room and
     * its single seq 1 member, which INBOX_LIST uses for the photo, are added only when the count
     * query finds no such room.
     */
    public void createP2PRoomIfNotExist(Long fri_id){
        String roomId = "friend:"+fri_id;
        CommonUtils.log(roomId);

        Cursor c = mdb.rawQuery(
                "SELECT count(room_id) FROM chatroom WHERE usr_id=? and room_id=?",
                new String[] { "" + user_id, roomId });
        if (c.moveToFirst() && c.getInt(0) == 0) {
            String roomName = getFriendName(fri_id);
            createRoom(roomId, roomName, false);
            addChatRoomMember(roomId, fri_id, 1);
        }
        c.close();

    }

    public void createGroupRoomIfNotExist(String roomId) {
    }

    /**
     * Synchronized so the exists check and insert don't interleave with other synchronized calls
     * on this instance. Returns the room id the message was stored under, or null when msg_id is
     * already saved for this user. Needs an open mdb.
     */
    public synchronized String saveMessage(String msg_id, String msg_date, String msg_file,
                                        Long msg_sender_id, String msg_sender_name, String msg_room_id,
                                        String msg_type, String msg_text, String msg_sent, String msg_data) {
        ContentValues vals = new ContentValues();
        if (!checkMessageExists(msg_id)) {
            String msg_read = "N";
            // Only incoming messages get a room created. One with an empty room id is filed under
            // the sender's peer-to-peer room, e.g. sender 42 goes to "friend:42"; the user's own
            // messages keep the room id they came with.
            if (!msg_sender_id.equals(User.getUserIDX(context))) {
                if (!msg_room_id.equals("")) {
                    createGroupRoomIfNotExist(msg_room_id);
                } else {
                    msg_room_id = "friend:" + msg_sender_id;
                    createP2PRoomIfNotExist(msg_sender_id);
                }
            }

            vals.put("usr_id", user_id);
            vals.put("msg_id", msg_id);
            vals.put("msg_date", msg_date);
            vals.put("msg_file", msg_file);
            vals.put("msg_sender_id", msg_sender_id);
            vals.put("msg_sender_name", msg_sender_name);
            vals.put("msg_room_id", msg_room_id);
            vals.put("msg_type", msg_type);
            vals.put("msg_text", msg_text);
            vals.put("msg_read", msg_read);
            vals.put("msg_sent", msg_sent);
            vals.put("msg_data", msg_data);

            mdb.insert("message", null, vals);
            CommonUtils.log("saveMessage:"+vals.toString());

            // Runs after the insert, so the recount includes the new row and the room points at it
            // as its last message.
            updateChatRoomForNewMessage(msg_room_id, msg_id);

            return msg_room_id;
        }

        return null;
    }

    public void updateChatRoomForNewMessage(String room_id, String msg_id) {

        // The unread count is recomputed from the message table rather than incremented, so a
        // re-saved or out-of-order message cannot push it off.
        mdb.execSQL(
                "UPDATE chatroom SET room_unreadcnt=(select count(msg_id) FROM message WHERE usr_id=? and msg_room_id=? and msg_sender_id<>usr_id and msg_read='N'), room_last_msg_id=? WHERE usr_id=? and room_id=?",
                new String[]{"" + user_id, room_id, "" + msg_id, "" + user_id, room_id});
    }

    /**
     * Returns 0 when the room row does not exist.
     */
    public int getChatroomBadgeCount(String room_id) {
        int cnt = 0;
        open();
        try {
            Cursor c = mdb.rawQuery("SELECT room_unreadcnt FROM chatroom WHERE usr_id=? and room_id=?"
                    , new String[]{"" + user_id, room_id});
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
            c.close();
        }
        finally {
            close();
        }
        return cnt;
    }

    public boolean checkFriendExists(Long id) {
        boolean exists = true;
        int count = 0;

        Cursor c = mdb.rawQuery("SELECT count(fri_id) FROM friend WHERE usr_id=? and fri_id=?",
                new String[]{"" + user_id, "" + id});
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0 ? exists : !exists;

    }

    /**
     * Updates an existing friend or inserts a new one flagged fri_isnew='Y'. Either way fri_isdel
     * is reset to 'N', which is what shields the friend from removeFriendWithExcept after
     * setFlagFriendForFullSync. The song strings must not be null because equals is called on
     * them.
     */
    public void saveFriend(Long mem_idx, String mem_name,
                           String mem_photo, String current_song_title,
                           String current_song_artist, String current_song_start,
                           String current_song_end, Long current_song_duration) {
        ContentValues vals = new ContentValues();

        if (checkFriendExists(mem_idx)) {

            vals.put("fri_name", mem_name);
            vals.put("fri_photo", mem_photo);
            // An empty string leaves the stored song field unchanged on update, and leaves it out
            // of the row on insert.
            if(!current_song_title.equals("")) vals.put("fri_song_title", current_song_title);
            if(!current_song_artist.equals("")) vals.put("fri_song_artist", current_song_artist);
            if(!current_song_start.equals("")) vals.put("fri_song_start", current_song_start);
            if(!current_song_end.equals("")) vals.put("fri_song_end", current_song_end);
            vals.put("fri_song_duration", current_song_duration);
            vals.put("fri_isdel", "N");
            mdb.update("friend", vals, "usr_id=? and fri_id=?", new String[]{"" + user_id, "" + mem_idx});

        } else {
            vals.put("usr_id", user_id);
            vals.put("fri_id", mem_idx);
            vals.put("fri_name", mem_name);
            vals.put("fri_photo", mem_photo);
            if(!current_song_title.equals("")) vals.put("fri_song_title", current_song_title);
            if(!current_song_artist.equals("")) vals.put("fri_song_artist", current_song_artist);
            if(!current_song_start.equals("")) vals.put("fri_song_start", current_song_start);
            if(!current_song_end.equals("")) vals.put("fri_song_end", current_song_end);
            vals.put("fri_song_duration", current_song_duration);
            vals.put("fri_isnew", "Y");
            vals.put("fri_isdel", "N");
            mdb.insert("friend", null, vals);
        }
    }

    /**
     * First step of a full sync: flags every friend of this user for deletion. saveFriend clears
     * the flag for each friend received, and removeFriendWithExcept then deletes whatever is still
     * flagged.
     */
    public void setFlagFriendForFullSync(){
        mdb.execSQL("UPDATE friend SET fri_isdel='Y' WHERE usr_id="+user_id);
    }

    /**
     * Must run after the full set of saveFriend calls, or friends not yet re-saved are deleted.
     */
    public void removeFriendWithExcept() {
        mdb.execSQL("DELETE FROM friend WHERE usr_id=" +user_id+" AND fri_isdel='Y'");
    }

    /**
     * Uses the same "friend:" key as createP2PRoomIfNotExist, so a renamed friend's room shows the
     * new name; nothing changes if no such room exists.
     */
    public void updateP2PChatRoomName(long fri_id, String fri_name) {
        String room_id = "friend:"+fri_id;
        mdb.execSQL("UPDATE chatroom SET room_name=? WHERE usr_id=? and room_id=?",
                            new String[]{fri_name, ""+user_id, room_id});
    }

    public boolean checkNotificationExists(String id) {
        boolean exists = true;
        int count = 0;

        Cursor c = mdb.rawQuery("SELECT count(not_id) FROM notification WHERE usr_id=? and not_id=?",
                                 new String[]{"" + user_id, id});
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0 ? exists : !exists;
    }

    /**
     * Notifications with an id already stored for this user are ignored; new rows take the table's
     * default not_read of 'N'.
     */
    public void saveNotification(String not_id, String not_type, String not_data, String not_alert, String not_date) {
        ContentValues vals = new ContentValues();
        if(!checkNotificationExists(not_id)) {
            vals.put("usr_id", user_id);
            vals.put("not_id", not_id);
            vals.put("not_type", not_type);
            vals.put("not_data", not_data);
            vals.put("not_alert", not_alert);
            vals.put("not_date", not_date);
            mdb.insert("notification", null, vals);
        }
    }

    public void setNotificationReadAll() {
        // Marks all of this user's notifications read, then deletes this user's rows whose rowid
        // is not among the 1000 highest rowids in the table.
        mdb.execSQL("UPDATE notification SET not_read='Y' WHERE usr_id=?", new String[]{"" + user_id});
        // delete old notifications
        mdb.execSQL("DELETE FROM notification WHERE usr_id=? and rowid not in (SELECT rowid FROM notification ORDER BY rowid desc limit 1000)", new String[]{"" + user_id});
    }

    /**
     * Both updates run in one transaction, so the messages and the room's unread count are cleared
     * together or not at all.
     */
    public  void clearBadgeForRoomAndBroadcast(String room_id){
        open();
        try {
            mdb.beginTransaction();
            try {
                mdb.execSQL("UPDATE message SET msg_read='Y' WHERE usr_id=? and msg_sender_id<>usr_id and msg_room_id=?"
                        , new String[]{"" + user_id, room_id});
                mdb.execSQL("UPDATE chatroom SET room_unreadcnt=0 WHERE usr_id=? and room_id=?"
                        , new String[]{"" + user_id, room_id});
                mdb.setTransactionSuccessful();
            } finally {
                mdb.endTransaction();
            }
        } finally {
            close();
        }
    }
    public synchronized void updateMessageRead(String roomId, Long sender_id, String last_msg_id) {
        // When sender_id is not the current user, the user's own sent messages in the room up to
        // last_msg_id are marked read. Otherwise incoming unread messages up to that id are marked
        // both read and reported, and the message badge is recomputed.
        if (!sender_id.equals(User.getUserIDX(context))) {
            mdb.execSQL(
                    "UPDATE message SET msg_read='Y' WHERE usr_id=? and msg_sender_id=usr_id and msg_read='N' and msg_room_id=? and msg_id<=?",
                    new String[]{"" + user_id, roomId, last_msg_id});
        }
        else {
            mdb.execSQL(
                    "UPDATE message SET msg_read='Y', msg_read_sent='Y' WHERE usr_id=? and msg_sender_id<>usr_id and msg_read='N' and msg_room_id=? and msg_read_sent='N' and msg_id<=?",
                    new String[]{"" + user_id, roomId, last_msg_id});
            // refresh the message badge right away
            BadgeHelper.calcMessageBadgeCount(context);
        }
    }
    /**
     * Applies the read update first, then broadcasts the room id so listeners see the new state.
     */
    public synchronized void updateMessageReadAndBroadCast(String roomId, Long sender_id, String last_msg_id){
        updateMessageRead(roomId, sender_id, last_msg_id);
        BroadcastController.sendOnReadMessage(roomId);

    }

    /**
     * Title and artist are always overwritten, even when empty, while empty start or end values
     * keep the stored times.
     */
    public synchronized void updateFriendCurrentSong(Long fri_id, long song_id, String title, String artist,
                           String start, String end, Long duration )
    {
        ContentValues vals = new ContentValues();
        vals.put("fri_song_id", song_id);
        vals.put("fri_song_title", title);
        vals.put("fri_song_artist", artist);
        if(!start.equals("")) vals.put("fri_song_start", start);
        if(!end.equals("")) vals.put("fri_song_end", end);
        vals.put("fri_song_duration", duration);
        mdb.update("friend", vals, "usr_id=? and fri_id=?", new String[]{"" + user_id, "" + fri_id});

    }

    /**
     * Matches on the local msg_idx rather than the message id, which is how the chat view queries
     * address rows.
     */
    public void updateMessageData(long msg_idx, String msg_data ){
        ContentValues vals = new ContentValues();
        vals.put("msg_data", msg_data);
        mdb.update("message", vals, "usr_id=? and msg_idx=?", new String[] {""+user_id, ""+msg_idx});
    }
}
