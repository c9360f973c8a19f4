/*
 * Content provider that routes the uris of five tables through one UriMatcher to SQLite via
 * DbHelper. The reads for messages, users and chats are hand-written joins, so a write to one
 * table also notifies the uris of the queries that join it: messages and chats after a message
 * insert, messages after user writes, and users after blocked-user writes. Callers steer the
 * messages query through selectionArgs rather than through selection.
 */
package com.valvatia.lookaround.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DataProvider extends ContentProvider {
    /**
     * Must match the authority in ITable.BASE_CONTENT_URI, which is built from this constant, so
     * the table URIs resolve here.
     */
    public static final String AUTHORITY = "com.valvatia.lookaround";

    DbHelper mDbHelper;

    // ==================
    // constants for UriMatcher
    // ==================
    private static final UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // Each table's path is its NAME, the same path its URI ends in, so the URIs resolve here.
        sUriMatcher.addURI(AUTHORITY, MessagesTable.NAME, MessagesTable.URL_QUERY);
        sUriMatcher.addURI(AUTHORITY, UsersAroundTable.NAME, UsersAroundTable.URL_QUERY);
        sUriMatcher.addURI(AUTHORITY, ChatsTable.NAME, ChatsTable.URL_QUERY);
        sUriMatcher.addURI(AUTHORITY, ChatMembersTable.NAME, ChatMembersTable.URL_QUERY);
        sUriMatcher.addURI(AUTHORITY, BlockedUsersTable.NAME, BlockedUsersTable.URL_QUERY);
    }

    @Override
    public boolean onCreate() {
        // Only constructs DbHelper; returning true reports that the provider loaded.
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor returnCursor;
        String query;

        switch (sUriMatcher.match(uri)) {
            case MessagesTable.URL_QUERY:
                String selectQuery;
                String[] queryArgs = null;

                // With "unread" as the first selection argument, the query returns only the
                // distinct chat ids that hold messages with is_read '0'.
                if(selectionArgs != null && selectionArgs[0].equals("unread")) {
                    selectQuery = "SELECT DISTINCT m.chat_id FROM messages_table AS m WHERE m.is_read='0'";
                } else {
                    String additions = "";
                    String filter = "";
                    // Chat 0 is queried unless the first argument is "chat_id"; in that case
                    // selectionArgs[1] must hold the id.
                    String chatId = "0";

                    if(selectionArgs != null && selectionArgs[0].equals("chat_id")) {
                        chatId = selectionArgs[1];
                    }

                    String messageColumns = "SELECT m._id, m.message, m.created, m.delivered, m.is_read, " +
                            "m.chat_id, m.uuid, u.nickname, u.age, u.avatar, u.sex %s";

                    String fromMessagesTable = " FROM messages_table AS m " +
                            " LEFT JOIN users as u ON u.uuid=m.uuid";

                    query = messageColumns + fromMessagesTable;

                    String whereCondition = " WHERE m.chat_id = ?  %s ORDER BY m.created";
                    queryArgs = new String[]{chatId};

                    // "map" keeps chat 0, adds the latitude and longitude columns and groups by
                    // uuid, giving "... u.sex , u.latitude, u.longitude  FROM ... WHERE m.chat_id
                    // = ?  GROUP BY  m.uuid  ORDER BY m.created". Without "map" both placeholders
                    // are empty.
                    if(selectionArgs != null && selectionArgs[0].equals("map")) {
                        filter = "GROUP BY " +  " m.uuid ";

                        additions = ", u.latitude, u.longitude ";
                    }

                    // the first placeholder takes the extra columns, the second the grouping
                    selectQuery = String.format(query + whereCondition, additions, filter);
                }

                // The chat id is bound through the ? rather than pasted into the SQL; the unread
                // query has no arguments.
                returnCursor = db.rawQuery(selectQuery, queryArgs);

                // Ties the cursor to the caller's uri, so a notifyChange on that uri, as insert
                // sends for MessagesTable.URI, tells observers to re-query.
                returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case UsersAroundTable.URL_QUERY:

                // selection must be non-null here. Any selection containing "uuid", like the one
                // insert builds, reads the plain users table with the caller's projection. Any
                // other selection is pasted into a join with blocked_users that keeps only online
                // users.
                if(selection.contains("uuid")) {
                    returnCursor = db.query(UsersAroundTable.NAME, projection, selection, selectionArgs, null, null, sortOrder);
                } else {
                    // bl.blocked is null for users without a blocked_users row, because the join
                    // is LEFT.
                    query = "SELECT u._id, u.uuid, u.nickname, u.sex, u.avatar, u.age, u.latitude, " +
                            "u.longitude, u.online, u.open_location, bl.blocked " +
                            " FROM users AS u" +
                            " LEFT JOIN blocked_users AS bl ON u.uuid = bl.uuid WHERE " + selection +
                            " AND u.online=1" + " ORDER BY u._id";

                    returnCursor = db.rawQuery(query, null);
                }

                returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ChatsTable.URL_QUERY:
                // Only unread messages are counted, because is_read=0 sits in the ON clause. A
                // chat with none still appears with count 0, since the join is LEFT and count
                // skips nulls.
                query = "SELECT c._id, c.name, c.type, c.uuid, u.avatar, count(m._id) AS unreadMessages" +
                        " FROM chats c" +
                        " LEFT JOIN messages_table m" +
                        " ON c._id=m.chat_id AND m.is_read=0" +
                        " LEFT JOIN users u ON c.uuid=u.uuid " +
                        "GROUP BY c._id ";
                returnCursor = db.rawQuery(query, null);

                returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // The chat-members and blocked-users codes also land here, because neither has a query
            // branch, so their uris return null.
            default:
                returnCursor = null;
                break;
        }

        return returnCursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // =======================================================
    // insert
    // =======================================================
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // id stays -1 unless a branch gets a row id. Only a non -1 id notifies the uri and appends
        // the id, turning .../chats into .../chats/7, which DbController.newChat parses. An
        // unmatched uri comes back unchanged.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id = -1;

        switch (sUriMatcher.match(uri)) {
            case MessagesTable.URL_QUERY:
                id = db.insertWithOnConflict(MessagesTable.NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(MessagesTable.URI, null);
                // Chats are notified as well, because the chats query counts unread messages.
                getContext().getContentResolver().notifyChange(ChatsTable.URI, null);
                break;
            case UsersAroundTable.URL_QUERY:
                String uuidSelection = UsersAroundTable.Columns.UUID + "="
                        + DatabaseUtils.sqlEscapeString(String.valueOf(values.get(UsersAroundTable.Columns.UUID.getName())));

                // Goes through this provider's own query, which takes the plain-table branch
                // because the selection contains "uuid". A found row supplies the id to update.
                Cursor cursor = query(UsersAroundTable.URI, new String[]{"_id"}, uuidSelection, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                    cursor.close();
                }

                // Every user saved here is marked online, so the user passes the u.online=1 filter
                // of the joined users query.
                values.put(UsersAroundTable.Columns.ONLINE.getName(), "1");

                if (id != -1) {
                    // The update's row count is discarded, so id keeps the matched row id for the
                    // uri.
                    db.update(UsersAroundTable.NAME, values, "_id=" + id, null);
                } else {
                    id = db.insertWithOnConflict(UsersAroundTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // Messages are notified because the messages query joins users for nickname, age,
                // avatar and sex.
                getContext().getContentResolver().notifyChange(MessagesTable.URI, null);
                break;
            case ChatsTable.URL_QUERY:
                id = db.insertWithOnConflict(ChatsTable.NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case ChatMembersTable.URL_QUERY:
                id = db.insertWithOnConflict(ChatMembersTable.NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(ChatMembersTable.URI, null);
                break;
            case BlockedUsersTable.URL_QUERY:
                id = db.insertWithOnConflict(BlockedUsersTable.NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // Users are notified because the joined users query reads bl.blocked.
                getContext().getContentResolver().notifyChange(UsersAroundTable.URI, null);
                break;
        }

        if (-1 != id) {
            getContext().getContentResolver().notifyChange(uri, null);
            uri = Uri.withAppendedPath(uri, Long.toString(id));
        }

        return uri;
    }

    // =======================================================
    // delete
    // =======================================================
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted, or -1 for an unmatched uri. A delete of zero rows
        // still notifies, because only -1 skips the notification.
        int returnVal = -1;

        switch (sUriMatcher.match(uri)) {
            case MessagesTable.URL_QUERY:
                returnVal = mDbHelper.getWritableDatabase().delete(MessagesTable.NAME, selection, selectionArgs);
                break;
            case UsersAroundTable.URL_QUERY:
                returnVal = mDbHelper.getWritableDatabase().delete(UsersAroundTable.NAME, selection, selectionArgs);
                break;
            case ChatsTable.URL_QUERY:
                returnVal = mDbHelper.getWritableDatabase().delete(ChatsTable.NAME, selection, selectionArgs);
                break;
            case ChatMembersTable.URL_QUERY:
                returnVal = mDbHelper.getWritableDatabase().delete(ChatMembersTable.NAME, selection, selectionArgs);
                break;
            case BlockedUsersTable.URL_QUERY:
                returnVal = mDbHelper.getWritableDatabase().delete(BlockedUsersTable.NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(UsersAroundTable.URI, null);
                break;
        }
        // Notifies observers registered against this provider
        if (-1 != returnVal) getContext().getContentResolver().notifyChange(uri, null);

        return returnVal;
    }

    // =======================================================
    // update
    // =======================================================
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Chat members have no update branch, so their uri returns -1 without notifying.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int returnVal = -1;

        switch (sUriMatcher.match(uri)) {
            case MessagesTable.URL_QUERY:
                returnVal = db.update(MessagesTable.NAME, values, selection, selectionArgs);
                break;
            case UsersAroundTable.URL_QUERY:
                returnVal = db.update(UsersAroundTable.NAME, values, selection, selectionArgs);
                // Messages are notified because the messages query joins users.
                getContext().getContentResolver().notifyChange(MessagesTable.URI, null);
                break;
            case ChatsTable.URL_QUERY:
                returnVal = db.update(ChatsTable.NAME, values, selection, selectionArgs);
                break;
            case BlockedUsersTable.URL_QUERY:
                returnVal = db.update(BlockedUsersTable.NAME, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(UsersAroundTable.URI, null);
                break;
        }
        // Notifies observers registered against this provider
        if (-1 != returnVal) getContext().getContentResolver().notifyChange(uri, null);

        return returnVal;
    }
}
