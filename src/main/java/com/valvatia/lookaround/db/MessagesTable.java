/*
 * Describes the SQLite table of chat messages, builds its CREATE TABLE statement, reads a joined
 * message-and-sender cursor row into a Message with its User, and marks a chat's messages read
 * through DbHelper.
 */
package com.valvatia.lookaround.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.model.MessageStatus;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;

import java.util.ArrayList;
import java.util.List;

public class MessagesTable extends ITable {

	public static final String NAME = "messages_table";
	
	public static final int URL_QUERY = 1;
	
	public static final Uri URI = BASE_CONTENT_URI.buildUpon().appendPath(NAME).build();
	
	/**
	 * Each constant pairs an SQL type with a column name, and toString returns the name, so a
	 * constant concatenated into SQL yields the bare column name.
	 */
	public enum Columns {
		ID("INTEGER", "_id"),
		UUID("TEXT", "uuid"),
		CREATED("INTEGER", "created"),
		MESSAGE("TEXT", "message"),		
		DELIVERED("INTEGER", "delivered"),
		IS_READ("INTEGER", "is_read"),
		CHAT_ID("INTEGER", "chat_id");

		String type;
		String name;

		Columns(String type, String name) {
			this.type = type;
			this.name = name;
		}

		public String getType() {
			return type;
		}
		
		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}
	
	/**
	 * Reads by fixed position, not by Columns ordinal: positions 0 to 5 hold message fields and 6
	 * to 10 hold sender fields, so the query that produced the cursor must select them in that
	 * order.
	 */
	public static Message cursorToObject(Cursor cur) {		
		
		Message message = new Message();
		message.setId(cur.getInt(0));
		message.setMessage(cur.getString(1));
		message.setCreated(cur.getLong(2));
		message.setMessageStatus(MessageStatus.valueOf(cur.getInt(3)));
		message.setRead(cur.getInt(4));
		message.setChatId(cur.getInt(5));
		
		User user = new User();
		user.setUuid(cur.getString(6));
		user.setNickname(cur.getString(7));
		user.setAge(cur.getInt(8));
		user.setAvatar(cur.getString(9));
		user.setSex(Sex.valueOf(cur.getInt(10)));
		
		// Latitude and longitude are read only when the query supplied columns 11 and 12.
		if (cur.getColumnCount() > 11) {
			user.setLatitude(cur.getFloat(11));
			user.setLongitude(cur.getFloat(12));
		}

		message.setUser(user);
		
		return message;
	}

	public static Columns[] getColumns() {
		return Columns.values();
	}

	public static String getCreation() {
		String query = "CREATE TABLE IF NOT EXISTS " + NAME + " (" +
				Columns.ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, ";

		List<String> pairs = new ArrayList<String>();
		// Starts at 1 because ID, the first constant, is already declared above as the
		// autoincrement key, giving "(_id INTEGER PRIMARY KEY  AUTOINCREMENT, uuid TEXT, created
		// INTEGER, ...);".
		for (int i = 1; i < Columns.values().length; i++) {
			pairs.add(Columns.values()[i] + " " + Columns.values()[i].getType());
		}

		query += TextUtils.join(", ", pairs);

		query += ");";
		
		return query;
	}
	
	/**
	 * Sets is_read to 1 on every row of the given chat, with the chat id bound as a selection
	 * argument.
	 */
	public static void setMessageRead(long chatId) {
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(MessagesTable.Columns.IS_READ.getName(), 1);
		
		DbHelper.update(NAME, contentValues, MessagesTable.Columns.CHAT_ID.getName() + " = ?", new String[] {String.valueOf(chatId)});
	}
}
