/*
 * The schema and content URI of the blocked users table; DbHelper.onCreate builds the table from
 * getCreation.
 */
package com.valvatia.lookaround.db;

import android.net.Uri;

/**
 * Users this user blocked; a uuid has one row at most.
 */
public class BlockedUsersTable extends ITable {
    public static final String NAME = "blocked_users";
    public static final Uri URI = BASE_CONTENT_URI.buildUpon().appendPath(NAME).build();
    public static final int URL_QUERY = 6;

    public enum Columns {
        /**
         * UNIQUE makes SQLite reject a second row with the same uuid, so inserting a user who is
         * already listed returns -1 from SQLiteDatabase.insert.
         */
        UUID("TEXT UNIQUE", "uuid"),
        BLOCKED("INTEGER", "blocked");

        String type;
        String name;

        Columns(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returning the column name lets getCreation concatenate the constants directly: UUID
         * becomes uuid, not UUID.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static String getCreation() {
        // IF NOT EXISTS makes a repeat run harmless. The statement lists _ID first, then uuid TEXT
        // UNIQUE, then blocked INTEGER.
        return "CREATE TABLE IF NOT EXISTS " + NAME + " (" + _ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, "
                + Columns.UUID + " " + Columns.UUID.type + ", " + Columns.BLOCKED + " " + Columns.BLOCKED.type + ");";
    }
}
