package com.nortaria.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatMessageShareData;
import com.nortaria.android.models.chat.ChatMessageYoutubeData;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

public class ChatStore extends SQLiteOpenHelper{
	
	private static ChatStore mInstance = null;
	public static final synchronized ChatStore getInstance() {
		if (mInstance == null) {
			mInstance = new ChatStore(SharyApplication.getContext(), DATABASE_NAME, null, VERSION);
		}
		return mInstance;
	}	

	private static final String DATABASE_NAME = "shary_chat.db";
	private static final int VERSION = 1;

	
	public static interface ChatRoomColumns{
		public static final String USER_ID = "usr_id";
		public static final String ID = "room_id";
		public static final String NAME = "room_name";
		public static final String UNREAD_CNT = "unread_cnt";
		public static final String LAST_MSG_ID = "last_msg_id";
		public static final String PHOTO = "room_photo";
		public static final String IS_GROUP = "isgroup";		
	}
	public static interface ChatMessageColumns{
		public static final String USER_ID = "usr_id";
		public static final String ID = "msg_id";
		public static final String ROOM_ID = "room_id";
		public static final String MSG_TEXT = "msg_text";
		public static final String MSG_DATA = "msg_data";
		public static final String MSG_TYPE = "msg_type";
		public static final String MSG_FILE = "msg_file";
		public static final String SENDER_ID = "sender_id";
		public static final String SENDER_NAME = "sender_name";
		public static final String MSG_STATUS = "msg_status";
		public static final String MSG_DATE = "msg_date";
		
	}
	private static final String CHAT_ROOM_TABLE = "chatRoom";
	private static final String CHAT_MESSAGE_TABLE = "chatMessage";
	public ChatStore(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		LogUtils.log("ChatStore:constructor");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.log("ChatStore:onCreate:table");
		
		
		String CREATE_TABLE_CHAT_ROOM = "CREATE TABLE IF NOT EXISTS "+CHAT_ROOM_TABLE +" (" +
                ChatRoomColumns.USER_ID+" LONG NOT NULL,"+
                ChatRoomColumns.ID+" VARCHAR NOT NULL, " +
        		ChatRoomColumns.NAME + " VARCHAR NOT NULL, " +
                ChatRoomColumns.UNREAD_CNT + " INTEGER NOT NULL DEFAULT 0, " +
                ChatRoomColumns.LAST_MSG_ID + " VARCHAR, " +
        		ChatRoomColumns.PHOTO + " VARCHAR, " +
        		ChatRoomColumns.IS_GROUP + " BOOL DEFAULT false, "+
                "primary key("+ChatRoomColumns.USER_ID+","+ChatRoomColumns.ID+" ) " +
                ");";

		db.execSQL(CREATE_TABLE_CHAT_ROOM);
		
		String CREATE_TABLE_CHAT_MESSAGE = "CREATE TABLE IF NOT EXISTS "+CHAT_MESSAGE_TABLE +" (" +
				ChatMessageColumns.USER_ID+" VARHCAR NOT NULL,"+
				ChatMessageColumns.ROOM_ID+" VARCHAR NOT NULL, " +
        		ChatMessageColumns.ID + " VARCHAR NOT NULL, " +
				ChatMessageColumns.MSG_STATUS + " VARCHAR NOT NULL, " +
				ChatMessageColumns.MSG_DATA + " VARCHAR, " +
        		ChatMessageColumns.MSG_DATE + " DATETIME, " +
        		ChatMessageColumns.SENDER_ID + " INTEGER, " +
        		ChatMessageColumns.SENDER_NAME + " VARCHAR, " +
        		ChatMessageColumns.MSG_TEXT + " VARCHAR, "+
        		ChatMessageColumns.MSG_TYPE + " VARCHAR, "+
        		ChatMessageColumns.MSG_FILE + " VARCHAR, "+
        		"primary key("+ChatMessageColumns.USER_ID+","+ChatMessageColumns.ROOM_ID+","+ChatMessageColumns.ID+")" +
        		");";
		
		
		db.execSQL(CREATE_TABLE_CHAT_MESSAGE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.log("ChatStore:onUpgrade:table");
	}
	
		
	public String getBaseChatRoomQuery(){
		String select = "SELECT "
				+ "a."+ChatRoomColumns.ID +","
				+ "a."+ChatRoomColumns.IS_GROUP +","
				+ "a."+ChatRoomColumns.NAME +","
				+ "a."+ChatRoomColumns.UNREAD_CNT +","
				+ "a."+ChatRoomColumns.PHOTO +","
				+ "b."+ChatMessageColumns.ID +","
				+ "b."+ChatMessageColumns.SENDER_ID +","
				+ "b."+ChatMessageColumns.SENDER_NAME +","					
				+ "b."+ChatMessageColumns.MSG_TYPE +","
				+ "b."+ChatMessageColumns.MSG_TEXT +","
				+ "b."+ChatMessageColumns.MSG_STATUS +","
				+ "b."+ChatMessageColumns.MSG_FILE +","
				+ "b."+ChatMessageColumns.MSG_DATE +","
				+ "b."+ChatMessageColumns.MSG_DATA +" ";
			
		String from =" FROM "
				+CHAT_ROOM_TABLE +" a "
				+" JOIN "+CHAT_MESSAGE_TABLE+" b "
				+" ON a."+ChatRoomColumns.USER_ID+"=b."+ChatMessageColumns.USER_ID +" and a."+ChatRoomColumns.LAST_MSG_ID+"=b."+ChatMessageColumns.ID;
		String where = " WHERE "
				+" a."+ChatRoomColumns.USER_ID+"="+User.getUserIDX() ;	
		return select+from+where;
		
		
	}
	public Cursor getInboxCursor(){
		String query = getBaseChatRoomQuery();
		query +=" ORDER BY b."+ChatMessageColumns.ID+" DESC";
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(query, null);
	}
	public Cursor getUnreadRoomsCursor(){
		String query = getBaseChatRoomQuery();
		query +=" AND a."+ChatRoomColumns.UNREAD_CNT+">0";
		query +=" ORDER BY b."+ChatMessageColumns.ID+" DESC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		
		return c;	
	}
	
	public synchronized void saveMessage(ChatRoom room, ChatMessage message){
		saveMessage(room.getRoomId(),message);
	}
	public void saveMessage(String roomId, ChatMessage message){		
		LogUtils.log("chat:saveMessage:"+roomId);
		
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();		
		
		ContentValues values = new ContentValues();
		values.put(ChatMessageColumns.USER_ID, User.getUserIDX());
		values.put(ChatMessageColumns.ID, message.getId());
		values.put(ChatMessageColumns.MSG_DATE, DateUtils.getUTCTimeServerFormat(message.getDate()));
		values.put(ChatMessageColumns.MSG_FILE, message.getFile());
		values.put(ChatMessageColumns.SENDER_ID, message.getSenderId());
		values.put(ChatMessageColumns.SENDER_NAME, message.getSenderName());		
		values.put(ChatMessageColumns.ROOM_ID, roomId);
		values.put(ChatMessageColumns.MSG_TYPE, message.getType());
		values.put(ChatMessageColumns.MSG_TEXT, message.getMessage());
		values.put(ChatMessageColumns.MSG_STATUS, message.getStatus());
		if(message.getMusicShareData()!=null)
			values.put(ChatMessageColumns.MSG_DATA, message.getMusicShareData().toJson());
		else if(message.getYoutubeData()!= null){
			values.put(ChatMessageColumns.MSG_DATA, message.getYoutubeData().toJson());
		}else{
			values.put(ChatMessageColumns.MSG_DATA, "");
		}
	    
		
		db.insert(CHAT_MESSAGE_TABLE, null, values);
	    
		db.setTransactionSuccessful();
		db.endTransaction();
		
	}

	public Cursor getChatRoomMessagesInit(String roomId, int cnt){
		String query = "SELECT * FROM" +
				" (SELECT a.*, b.room_id, b.room_name FROM " +
				CHAT_MESSAGE_TABLE+" a "+
				" JOIN "+CHAT_ROOM_TABLE+ " b "+
				" ON a."+ChatMessageColumns.USER_ID+" = b."+ChatRoomColumns.USER_ID+" and a."+ChatMessageColumns.ROOM_ID+" = b."+ChatRoomColumns.ID+
				" WHERE "+
				" a."+ChatMessageColumns.USER_ID+"=? and b."+ChatRoomColumns.ID+"=?" +
				" ORDER BY "+
				" a."+ChatMessageColumns.ID+" DESC limit 0, ?) "+
				" ORDER BY msg_id";
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(query, new String[]{String.valueOf(User.getUserIDX()),roomId,String.valueOf(cnt)});
	}
	public Cursor getChatRoomMessagesPrev(String roomId, String prevMessageId, int cnt){
		String query = "SELECT * FROM" +
				" (SELECT a.*, b.room_id, b.room_name FROM " +
				CHAT_MESSAGE_TABLE+" a"+
				" JOIN "+CHAT_ROOM_TABLE+ " b "+
				" ON a."+ChatMessageColumns.USER_ID+" = b."+ChatRoomColumns.USER_ID+" and a."+ChatMessageColumns.ROOM_ID+" = b."+ChatRoomColumns.ID+
				" WHERE "+
				" a."+ChatMessageColumns.USER_ID+"=? and b."+ChatRoomColumns.ID+"=? and a."+ChatMessageColumns.ID+"<? "+
				" ORDER BY "+
				" a."+ChatMessageColumns.ID+" DESC limit 0, ?) "+
				" ORDER BY msg_id DESC ";
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(query, new String[]{String.valueOf(User.getUserIDX()),roomId,prevMessageId,String.valueOf(cnt)});
	}
	
	
	public void deleteRoom(String roomId){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
				db.delete(
						CHAT_MESSAGE_TABLE, 
						ChatMessageColumns.USER_ID+"=? and "+ChatMessageColumns.ROOM_ID+"=?",
						new String[]{
								String.valueOf(User.getUserIDX()),
								roomId});
				db.delete(
						CHAT_ROOM_TABLE, 
						ChatRoomColumns.USER_ID+"=? and "+ChatRoomColumns.ID+"=?",
						new String[]{
								String.valueOf(User.getUserIDX()),
								roomId
								});
				db.setTransactionSuccessful();
		
		} catch (Exception e) {
			return;
		} finally {
			db.endTransaction();

		}
	}
	
	public ChatRoom createRoom(String roomId, 
			String roomName, boolean isGroup){
		SQLiteDatabase db = getWritableDatabase();
		ChatRoom room =null;
		try{
			ContentValues values = new ContentValues();
		    values.put(ChatRoomColumns.USER_ID, User.getUserIDX());
		    values.put(ChatRoomColumns.ID, roomId);
		    values.put(ChatRoomColumns.UNREAD_CNT, 0);
		    values.put(ChatRoomColumns.LAST_MSG_ID, "");
		    values.put(ChatRoomColumns.NAME, roomName);
		    values.put(ChatRoomColumns.IS_GROUP, isGroup);
		    db.insert(CHAT_ROOM_TABLE, null, values);	   
		    
		    room = new ChatRoom(roomId, roomName, isGroup, 0, "", null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return room;
	}
		
	public void updateChatRoomLastMessage(ChatMessage message){
		SQLiteDatabase db = getWritableDatabase();
		String update = "UPDATE "+CHAT_ROOM_TABLE+" SET " +
				ChatRoomColumns.UNREAD_CNT+"=" +
						"(SELECT count("+ChatMessageColumns.ID+") " +
						"FROM "+CHAT_MESSAGE_TABLE +" " +
						"WHERE "+
						ChatMessageColumns.USER_ID+"=? and "+ChatMessageColumns.ROOM_ID+"=?" +
						" and "+ChatMessageColumns.SENDER_ID+"<>"+ChatMessageColumns.USER_ID+" and "+ChatMessageColumns.MSG_STATUS+"='N'" +
						"), " +
						ChatRoomColumns.LAST_MSG_ID+"=? "+ //newest msg id
						" WHERE "+ChatRoomColumns.USER_ID +"=? and "+ChatRoomColumns.ID+"=?";
		db.execSQL(update,
				new String[]{
				User.getUserIDX()+"", message.getRoomId(),
				message.getId(),
				String.valueOf(User.getUserIDX()), message.getRoomId()
				});
	}
	public void updateP2PChatRoomName(long user_id, String user_name){
		SQLiteDatabase db = getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put(ChatRoomColumns.NAME, user_name);
	    
	    db.update(CHAT_ROOM_TABLE, values, ChatRoomColumns.USER_ID+"=? and "+ChatRoomColumns.ID+"=?", 
	    		new String[]{String.valueOf(User.getUserIDX()),String.valueOf(user_id)});
	}
	
	public void updateChatRoomBadge(String roomId, int badge){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ChatRoomColumns.UNREAD_CNT, badge);		
		db.update(
				CHAT_ROOM_TABLE, 
				values, 
				ChatRoomColumns.USER_ID+"=? AND "+ChatRoomColumns.ID+"=?",
				new String[]{String.valueOf(User.getUserIDX()),roomId});
	}
	
	public void setMessageRead(String roomId, String lastRoomId,long userId){
		SQLiteDatabase db = getWritableDatabase();		
		ContentValues values = new ContentValues();
		
		if(userId != User.getUserIDX()){
			values.put(ChatMessageColumns.MSG_STATUS,"R");
			db.update(
					CHAT_MESSAGE_TABLE, 
					values,
					ChatMessageColumns.USER_ID+"=? "
					+" and "+ChatMessageColumns.USER_ID+"="+ChatMessageColumns.SENDER_ID+""
					+" and "+ChatMessageColumns.MSG_STATUS+"=? "
					+" and "+ChatMessageColumns.ROOM_ID+"=? and "+ChatMessageColumns.ID+"<=?",
					new String[]{String.valueOf(User.getUserIDX()),"Y",roomId,lastRoomId});
		}else{
			values.put(ChatMessageColumns.MSG_STATUS,"R");
			db.update(
					CHAT_MESSAGE_TABLE, 
					values, 
					ChatMessageColumns.USER_ID+"=? "
					+" and "+ChatMessageColumns.USER_ID+"<>"+ChatMessageColumns.SENDER_ID+""
					+" and "+ChatMessageColumns.MSG_STATUS+"=? "
					+" and "+ChatMessageColumns.ROOM_ID+"=? and "+ChatMessageColumns.ID+"<=?",
					new String[]{String.valueOf(User.getUserIDX()),"N",roomId,lastRoomId});
		}
			
	}
	public boolean checkRoomExist(String room_id){
		SQLiteDatabase db = getReadableDatabase();
		Cursor room = db.query(CHAT_ROOM_TABLE, 
				new String[] {
				"count("+ChatRoomColumns.ID+")"
				},
				ChatRoomColumns.USER_ID+"=? and "+ChatRoomColumns.ID+"=?", 
				new String[] {
				String.valueOf(User.getUserIDX()),
				String.valueOf(room_id)
				},
				"", 
				"", 
				"");
		try{
		    if (room.moveToFirst()) {
		        if(room.getInt(0)>0){
		        	return true;
		        }else{
		        	return false;
		        }
		    }
		    room.close();
		} finally {
		    if (room != null)
		        room.close(); // Don't forget to close the Cursor once you're done
		}
		return false;
	}
	public void updateMessage(String oldId, ChatMessage message){
		try{
		SQLiteDatabase db = getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(ChatMessageColumns.ID, message.getId());
		values.put(ChatMessageColumns.MSG_FILE, message.getFile());		
		values.put(ChatMessageColumns.MSG_DATE, DateUtils.getUTCTimeServerFormat(message.getDate()));
		values.put(ChatMessageColumns.MSG_STATUS, message.getStatus());
		if(message.getMusicShareData()!=null)
			values.put(ChatMessageColumns.MSG_DATA, message.getMusicShareData().toJson());
		else if(message.getYoutubeData()!= null){
			values.put(ChatMessageColumns.MSG_DATA, message.getYoutubeData().toJson());
		}else{
			values.put(ChatMessageColumns.MSG_DATA, "");
		}

		db.update(
				CHAT_MESSAGE_TABLE, 
				values,
				ChatMessageColumns.USER_ID+"=? and "+ChatMessageColumns.ID+"=?",
				new String[]{String.valueOf(User.getUserIDX()),oldId});
		
		}catch(SQLiteConstraintException e){
			e.printStackTrace();
		}
			
	}
	public void updateMessage(ChatMessage message){			
			updateMessage(message.getId(), message);			
	}

	
	public int getMessageBadgeCount(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor chats = db.query(CHAT_MESSAGE_TABLE, 
				new String[] {
				"count("+ChatMessageColumns.ID+")"
				},
				ChatMessageColumns.USER_ID+"=? and "+ChatMessageColumns.SENDER_ID+"<>"+ChatMessageColumns.USER_ID+" and "+ChatMessageColumns.MSG_STATUS+"=?", 
				new String[] {
				String.valueOf(User.getUserIDX()),
				"N"
				},
				"", 
				"", 
				"");
		int count = 0;
		if (chats.moveToFirst()) {
			count = chats.getInt(0);
	    }
		chats.close();
		return count;
	}
	public ChatRoom getChatRoom(String roomId){
		String query = getBaseChatRoomQuery();
		query +=" AND a."+ChatRoomColumns.ID+"=?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, new String[]{
				roomId
		});
		if(c.moveToFirst()){
			return getChatRoomFromCursor(c);
		}
		return null;
	}

	public ChatRoom getChatRoomFromCursor(Cursor c){
			
					
			String msgId = c.getString(c.getColumnIndex(ChatMessageColumns.ID));
			String roomId = c.getString(c.getColumnIndex(ChatMessageColumns.ROOM_ID));
			String msgText = c.getString(c.getColumnIndex(ChatMessageColumns.MSG_TEXT));
			String msg_file = c.getString(c.getColumnIndex(ChatMessageColumns.MSG_FILE));
			String msgType = c.getString(c.getColumnIndex(ChatMessageColumns.MSG_TYPE));
			Date msgDate =  DateUtils.parseUTCDate(c.getString(c.getColumnIndex(ChatMessageColumns.MSG_DATE))); 
			String photo = c.getString(c.getColumnIndex(ChatRoomColumns.PHOTO));
			String roomName = c.getString(c.getColumnIndex(ChatRoomColumns.NAME));
			int unReadCnt = c.getInt(c.getColumnIndex(ChatRoomColumns.UNREAD_CNT));
			boolean isGroup = c.getInt(c.getColumnIndex(ChatRoomColumns.IS_GROUP))>0?true:false;
			long senderId =  c.getInt(c.getColumnIndex(ChatMessageColumns.SENDER_ID));
			String senderName = c.getString(c.getColumnIndex(ChatMessageColumns.SENDER_NAME));
			String msgData = c.getString(c.getColumnIndex(ChatMessageColumns.MSG_DATA));
			String msgStatus = c.getString(c.getColumnIndex(ChatMessageColumns.MSG_STATUS));
			
			ChatMessageShareData attachData = null;
			ChatMessageYoutubeData youtubeData = null;
			if(msgType.equals("4")){
				attachData = GsonParser.getInstance().fromJson(msgData, ChatMessageShareData.class);
			}else if(msgType.equals("2")){
				youtubeData = GsonParser.getInstance().fromJson(msgData, ChatMessageYoutubeData.class);
			}
			ChatMessage chatMessage = new ChatMessage(msgId, msgDate, msgText, msg_file, msgType, senderId, senderName, roomId, attachData,youtubeData, msgStatus);
			ChatRoom chatRoom = new ChatRoom(roomId, roomName, isGroup, unReadCnt, photo, chatMessage);
			return chatRoom;
		
	}
}
