/*
 * Static helpers that build or tear down chats on top of the tables and DataProvider. Lookups go
 * straight to DbHelper, while most writes go through the app's ContentResolver, so the provider
 * notifies observers. getChatId relies on newChat reading the new id back from the uri the
 * provider returns.
 */
package com.valvatia.lookaround.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.User;

public class DbController {
    /**
     * Reuses a chat only when exactly one distinct chat id lists this uuid; none or several lead
     * to a new chat of chatType. The uuid must exist in the users table, since the user is
     * dereferenced. chatType plays no part in the lookup.
     */
    public static int getChatId(String userUuid, int chatType) {
        String selectChatId = "SELECT DISTINCT " +
                ChatMembersTable.Columns.CHAT_ID.getName() + " FROM " + ChatMembersTable.NAME + " WHERE uuid = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(userUuid));

        Cursor cursor = DbHelper.query(selectChatId);
        long chatId;

        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }else {
            User user = UsersAroundTable.getUserByUuid(userUuid);
            // newChat returns a long; the cast narrows it to int, as the method returns.
            chatId = (int) DbController.newChat(user, chatType);
            ContentValues contentValues = new ContentValues();
            contentValues.put(ChatMembersTable.Columns.CHAT_ID.getName(), chatId);
            contentValues.put(ChatMembersTable.Columns.UUID.getName(), user.getUuid());
            // The first member row, for the other user, goes straight through DbHelper rather than
            // the content resolver.
            DbHelper.insert(ChatMembersTable.NAME, null, contentValues);

            User userCurrent = PrefHelper.getUser();

            if(userCurrent != null) {
                // Reuses the same values and only swaps the uuid, so the second row shares the new
                // chat id.
                contentValues.put(ChatMembersTable.Columns.UUID.getName(), userCurrent.getUuid());
            }

            LookAroundApp.getApplication().getContentResolver().insert(ChatMembersTable.URI, contentValues);
        }

        if(!cursor.isClosed()) {
            cursor.close();
        }

        return (int)chatId;
    }

    public static long newChat(User user, int type) {
        ContentValues cv = new ContentValues();
        cv.put(ChatsTable.Columns.NAME.getName(), user.getNickname());
        cv.put(ChatsTable.Columns.UUID.getName(), user.getUuid());
        cv.put(ChatsTable.Columns.TYPE.getName(), type);
        Uri uri = LookAroundApp.getApplication().getContentResolver().insert(ChatsTable.URI, cv);

        // Parses the id that insert appended. If insert reported -1, the last segment is "chats"
        // and Long.valueOf throws NumberFormatException.
        return Long.valueOf(uri.getLastPathSegment());
    }

    /**
     * Clears only the first chat found for this uuid, if any. The order is chat row, its messages,
     * the user's membership rows, then every message by this uuid in any chat, the general chat
     * included.
     */
    public  static void deleteAllUserMessages(String userUuid) {
        ContentResolver contentResolver = LookAroundApp.getApplication().getContentResolver();

        Cursor cur = DbHelper.query(
                ChatMembersTable.NAME,
                new String[]{ChatMembersTable.Columns.CHAT_ID.getName()},
                ChatMembersTable.Columns.UUID.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(userUuid)),
                null, null, null, null
        );

        if (cur != null && cur.moveToFirst()) {
            // For chat 3 this condition is "_id = 3".
            String whereQuery = ChatsTable.Columns.ID.getName() + " = " + cur.getInt(0);
            contentResolver.delete(ChatsTable.URI, whereQuery, null);

            whereQuery = MessagesTable.Columns.CHAT_ID.getName() + " = " + cur.getInt(0);
            contentResolver.delete(MessagesTable.URI, whereQuery, null);
        }
        if (cur != null) {
            cur.close();
        }

        String whereQuery = ChatMembersTable.Columns.UUID.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(userUuid));
        contentResolver.delete(ChatMembersTable.URI, whereQuery, null);

        // Reuses the uuid condition on messages, which works because the message uuid column is
        // also named "uuid".
        contentResolver.delete(MessagesTable.URI, whereQuery, null);
    }

    /**
     * chatIds must already be a parenthesized SQL list such as "(3, 7)", since it is pasted after
     * IN without escaping. Chats, their messages and then their member rows are deleted, each
     * through the provider so that each uri is notified.
     */
    public static void deletePrivateChat(String chatIds) {
        ContentResolver contentResolver = LookAroundApp.getApplication().getContentResolver();
        String whereQuery = ChatsTable.Columns.ID.getName() + " IN " + chatIds;
        contentResolver.delete(ChatsTable.URI, whereQuery, null);

        whereQuery = MessagesTable.Columns.CHAT_ID.getName() + " IN " + chatIds;
        contentResolver.delete(MessagesTable.URI, whereQuery, null);

        whereQuery = ChatMembersTable.Columns.CHAT_ID.getName() + " IN " + chatIds;
        contentResolver.delete(ChatMembersTable.URI, whereQuery, null);
    }

    /**
     * Returns true only when a blocked_users row exists for the uuid and the first one found has a
     * non-zero blocked value. No row means false.
     */
    public static boolean isUserBlocked(String userUuid) {
        boolean isBlocked = false;

        Cursor cursor = DbHelper.query(
                BlockedUsersTable.NAME,
                new String[]{BlockedUsersTable.Columns.BLOCKED.getName()},
                BlockedUsersTable.Columns.UUID.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(userUuid)),
                null, null, null, null
        );

        if (cursor != null && cursor.moveToFirst()) {
            int blocked = cursor.getInt(0);

            if(blocked != 0) {
                isBlocked = true;
            } else {
                isBlocked = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return isBlocked;
    }
}
