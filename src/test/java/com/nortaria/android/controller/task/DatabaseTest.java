/*
 * Checks the local SQLite database in two ways. First, friend lists written by TaskSyncFriend are
 * read back per user through Database.Query.FRIEND_SELECT. Second, an older file built by hand at
 * version 4 must be upgraded to version 10 by Database.open. FreshApp.reset runs before each test
 * so no earlier database or user state carries over, and User.setUserIDx is set before every sync
 * or save because rows are stored under the current user.
 */
package com.nortaria.android.controller.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The local database: copied from the app's asset on first use, or upgraded in place when an older
 * app version left its file behind.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private SharyApplication mApp;

    @Before
    public void setUp() {
        FreshApp.reset();
        mApp = SharyApplication.getContext();
    }

    @Test
    public void friendSyncIsStoredPerUserInTheDatabaseFromTheAsset() throws Exception {
        // User 8 is synced first so the later checks can show that user 7's syncs leave user 8's
        // rows alone.
        User.setUserIDx(8L);
        sync(new JSONArray().put(friend(21, "Dara")));
        Wait.until("user 8's friend", () -> friendNames(8).equals(Arrays.asList("Dara")));

        User.setUserIDx(7L);
        sync(new JSONArray().put(friend(11, "Ara")).put(friend(12, "Bom")));
        Wait.until("user 7's friends", () -> friendNames(7).equals(Arrays.asList("Ara", "Bom")));

        // a later full sync drops the friends it no longer lists, and only this user's
        sync(new JSONArray().put(friend(11, "Ara Kim")));
        // Id 11 comes back under a new name and replaces its row, and id 12 is gone.
        Wait.until("second full sync", () -> friendNames(7).equals(Arrays.asList("Ara Kim")));
        assertEquals(Arrays.asList("Dara"), friendNames(8));
    }

    @Test
    public void friendSyncStoresTheSongTheServerSends() throws Exception {
        User.setUserIDx(7L);
        // The server's current_song_* fields land in fri_song_* columns. Only title and artist are
        // checked.
        sync(new JSONArray().put(friend(11, "Ara").put("current_song_title", "Tidewater")
                .put("current_song_artist", "Mara Lind").put("current_song_starttime", "2016-03-01T09:30:00.000Z")
                .put("current_song_endtime", "2016-03-01T09:33:00.000Z").put("current_song_duration", 180000)));
        Wait.until("Ara synced", () -> friendNames(7).equals(Arrays.asList("Ara")));
        assertEquals(Arrays.asList("Tidewater"), friendColumn(7, "fri_song_title"));
        assertEquals(Arrays.asList("Mara Lind"), friendColumn(7, "fri_song_artist"));
    }

    @Test
    public void fileOfAnOlderAppVersionIsUpgradedWhenOpened() {
        // The file Database opens is created before Database is first used, so open finds an
        // existing file to upgrade.
        File file = new File(mApp.getFilesDir(), "nortaria.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The older schema is built by hand, and its message table lacks the msg_data column the
        // upgrade must add.
        old.execSQL("CREATE TABLE friend (usr_id INTEGER NOT NULL, fri_id INTEGER NOT NULL, fri_name VARCHAR, fri_photo VARCHAR,"
                + " fri_song_id INTEGER DEFAULT 0, fri_song_title VARCHAR DEFAULT '', fri_song_artist VARCHAR DEFAULT '',"
                + " fri_song_start VARCHAR DEFAULT '', fri_song_end VARCHAR DEFAULT '', fri_song_duration INTEGER DEFAULT 0,"
                + " fri_isnew CHAR DEFAULT 'N', fri_isdel CHAR DEFAULT 'N', PRIMARY KEY(usr_id, fri_id))");
        old.execSQL("CREATE TABLE message (msg_idx INTEGER PRIMARY KEY AUTOINCREMENT, usr_id INTEGER NOT NULL, msg_id VARCHAR NOT NULL,"
                + " msg_room_id VARCHAR DEFAULT '', msg_sender_id INTEGER, msg_sender_name VARCHAR, msg_type VARCHAR, msg_text VARCHAR,"
                + " msg_file VARCHAR, msg_date VARCHAR, msg_sent CHAR DEFAULT 'N', msg_read CHAR DEFAULT 'N', msg_read_sent CHAR DEFAULT 'N')");
        old.execSQL("CREATE TABLE notification (usr_id INTEGER NOT NULL, not_id VARCHAR NOT NULL, not_type VARCHAR, not_data VARCHAR,"
                + " not_date VARCHAR, not_read CHAR DEFAULT 'N', PRIMARY KEY(not_id))");
        // An existing message row, kept to prove the upgrade preserves data.
        old.execSQL("INSERT INTO message (usr_id, msg_id, msg_text) VALUES (7, 'm1', 'kept')");
        // Version 4 makes open run the upgrade steps up to version 10.
        old.setVersion(4);
        old.close();

        Database db = Database.getInstance(mApp);
        db.open();
        assertEquals(10, db.getDatabase().getVersion());
        assertTrue(Database.CheckColumnExist(db.getDatabase(), "message", "msg_data"));
        Cursor c = db.getList("SELECT msg_text, msg_data FROM message WHERE msg_id='m1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("kept", c.getString(0));
        // The added column reads as an empty string for the old row, not null.
        assertEquals("", c.getString(1));
        c.close();

        // notices are now kept per user: two accounts on the device may hold the same notice id
        User.setUserIDx(7L);
        db.saveNotification("n1", "F", "{}", "hello", "2016-03-01T23:30:00.000Z");
        User.setUserIDx(8L);
        db.saveNotification("n1", "F", "{}", "hello", "2016-03-01T23:30:00.000Z");
        // Both users saved the same notice id, and the badge count read as user 8 is 1.
        assertEquals(1, db.getNotificationBadgeCount());

        // the song matches table the upgrade made is usable
        db.saveMatchedSongInfo(5L, 900L, 1234L);
        // The new matches table answers the lookup: local id 5 gives remote id 900.
        assertEquals(900L, LocalMusic.getRemoteSongId(mApp, 5L));
    }

    private void sync(JSONArray friends) {
        // Each sync runs a new task. Callers poll for its rows because they may not exist yet when
        // execute returns.
        new TaskSyncFriend(mApp, friends, true, 1, false).execute();
    }

    private static JSONObject friend(long idx, String name) throws Exception {
        // A friend entry with the member fields the sync reads, and a blank photo.
        return new JSONObject().put("mem_idx", idx).put("mem_name", name).put("mem_photo", "");
    }

    private List<String> friendNames(long userIdx) {
        return friendColumn(userIdx, "fri_name");
    }

    /**
     * Opens the shared Database and returns one column from every friend row of userIdx, in the
     * query's order. The cursor is closed before returning.
     */
    private List<String> friendColumn(long userIdx, String column) {
        Database db = Database.getInstance(mApp);
        db.open();
        List<String> names = new ArrayList<>();
        Cursor c = db.getList(Database.Query.FRIEND_SELECT, new String[]{String.valueOf(userIdx)});
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return names;
    }
}
