/*
 * Schema and lookup for chat membership rows, each linking a chat id to a member uuid, stored
 * under the table name chat_messages. The URI and match code are registered in DataProvider,
 * getCreation builds the CREATE statement from the Columns enum, and getChatMemberUuid reads
 * directly through DbHelper.
 */
package com.valvatia.lookaround.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.User;

import java.util.ArrayList;
import java.util.List;

public class ChatMembersTable extends ITable {
    public static final String NAME = "chat_messages";
    public static final Uri URI = BASE_CONTENT_URI.buildUpon().appendPath(NAME).build();
    /**
     * Match code for this table in DataProvider's UriMatcher; it must differ from the other
     * tables' codes.
     */
    public static final int URL_QUERY = 5;

    public static Columns[] getColumns() {
        return Columns.values();
    }

    public static String getCreation() {
        String query = "CREATE TABLE IF NOT EXISTS " + NAME + " (" + _ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, ";

        List<String> pairs = new ArrayList<>();

        // Starts at 1 because index 0 is ID, already declared as the _ID autoincrement key. The
        // result is "CREATE TABLE IF NOT EXISTS chat_messages (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, chat_id INTEGER, uuid TEXT);".
        for (int i = 1; i < Columns.values().length; i++) {
            pairs.add(Columns.values()[i] + " " + Columns.values()[i].getType());
        }

        query += TextUtils.join(", ", pairs);
        query += ");";

        return query;
    }

    public enum Columns {
        ID("INTEGER", "_id"),
        CHAT_ID("INTEGER", "chat_id"),
        UUID("TEXT", "uuid");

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

        /**
         * getCreation concatenates the constants themselves, so toString must return the column
         * name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Returns the first distinct member uuid of the chat that is not the current user's. It
     * returns null when PrefHelper has no stored user or no other member exists.
     */
    public static String getChatMemberUuid(long chatId) {
        User user = PrefHelper.getUser();
        String userUuid = null;

        if(user != null) {
            String selectUserUuid = "SELECT DISTINCT " +
                    ChatMembersTable.Columns.UUID.getName() + " FROM " + NAME + " WHERE " +
                    ChatMembersTable.Columns.CHAT_ID.getName() + " = '" + chatId + "'" + " AND " +
                    ChatMembersTable.Columns.UUID.getName() + " != " + DatabaseUtils.sqlEscapeString(String.valueOf(user.getUuid()));

            Cursor cursor = DbHelper.query(selectUserUuid);

            // On an empty cursor moveToFirst leaves the position after the last row, which the
            // isAfterLast check below uses to detect that nothing was found.
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                userUuid = cursor.getString(0);
            }

            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return userUuid;
    }
}
