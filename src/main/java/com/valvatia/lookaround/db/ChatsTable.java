/*
 * Schema, row mapping and name lookup for the chats table. toContentValues feeds inserts through
 * DataProvider, cursorToObject reads rows from the provider's joined chats query, and getChatId
 * queries DbHelper directly.
 */
package com.valvatia.lookaround.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.valvatia.lookaround.model.Chat;

import java.util.ArrayList;
import java.util.List;

public class ChatsTable extends ITable {
    public static final String NAME = "chats";
    public static final Uri URI = BASE_CONTENT_URI.buildUpon().appendPath(NAME).build();
    public static final int URL_QUERY = 4;

    /**
     * Reads by position, following DataProvider's chats query: _id, name, type, uuid, avatar,
     * unreadMessages. In that query type comes before uuid, unlike the table's own column order.
     */
    public static Chat cursorToObject(Cursor cur) {
        Chat chat = new Chat();
        chat.setId(cur.getInt(0));
        chat.setName(cur.getString(1));
        chat.setType(cur.getInt(2));
        chat.setUuid(cur.getString(3));
        chat.setAvatar(cur.getString(4));
        chat.setUnreadMessages(cur.getInt(5));

        return chat;
    }

    /**
     * Writes only id, name, uuid and type. Avatar and unread count are not columns of this table;
     * they come from joins in DataProvider's query.
     */
    public static ContentValues toContentValues(Chat chat) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.ID.getName(), chat.getId());
        contentValues.put(Columns.NAME.getName(), chat.getName());
        contentValues.put(Columns.UUID.getName(), chat.getUuid());
        contentValues.put(Columns.TYPE.getName(), chat.getType());

        return contentValues;
    }

    public static Columns[] getColumns() {
        return Columns.values();
    }

    public static String getCreation() {
        String query = "CREATE TABLE IF NOT EXISTS " + NAME + " (" + _ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, ";

        List<String> pairs = new ArrayList<>();

        // Skips index 0 because ID is already declared as the _ID autoincrement key, which leaves
        // "name TEXT, uuid TEXT, type INTEGER".
        for (int i = 1; i < Columns.values().length; i++) {
            pairs.add(Columns.values()[i] + " " + Columns.values()[i].getType());
        }

        query += TextUtils.join(", ", pairs);
        query += ");";

        return query;
    }

    /**
     * Returns the id of the chat with exactly this name. It returns 0 when no chat has the name
     * and also when several do, because only a count of exactly 1 is read. A null name is escaped
     * as the text "null".
     */
    public static long getChatId(String name) {
        String selectQuery = "SELECT " + Columns.ID.getName() + " FROM " + ChatsTable.NAME +
                " WHERE " + Columns.NAME.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));

        Cursor cursor = DbHelper.query(selectQuery);

        long chatId = 0;

        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        cursor.close();

        return chatId;
    }


    public enum Columns {
        ID("INTEGER", "_id"),
        NAME("TEXT", "name"),
        UUID("TEXT", "uuid"),
        TYPE("INTEGER", "type");

        Columns(String type, String name) {
            this.type = type;
            this.name = name;
        }

        String type;
        String name;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
