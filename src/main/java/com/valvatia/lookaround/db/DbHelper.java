/*
 * The SQLiteOpenHelper for the single app database, plus static wrappers for queries, inserts and
 * updates. The wrappers go through the last helper built, and create one on the application
 * context when none exists. Opening the database for the first time runs onCreate, which builds
 * all five tables and seeds the general chat row. Callers own, and must close, the cursors that
 * the query methods return.
 */
package com.valvatia.lookaround.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;

/**
 * The app's database. The static methods use the helper DataProvider made.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lookaround.db";
    private static final int DB_VERSION = 1;

    private static DbHelper sInstance;
    private final Context mContext;

    /**
     * Every construction replaces sInstance, so the static methods always use the most recent
     * helper.
     */
    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        sInstance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. A table added here therefore
        // reaches new installs only.
        db.execSQL(MessagesTable.getCreation());
        db.execSQL(UsersAroundTable.getCreation());
        db.execSQL(ChatsTable.getCreation());
        db.execSQL(ChatMembersTable.getCreation());
        db.execSQL(BlockedUsersTable.getCreation());

        // the general chat always has id 0
        ContentValues general = new ContentValues();
        // Id 0 and type 0 mark the general chat. ChatTest expects it as the first chat-list row
        // and reads general messages under chat id 0.
        general.put(ChatsTable.Columns.ID.getName(), 0);
        // The name comes from string resources, so it is fixed in whatever language the device
        // uses when the database is created.
        general.put(ChatsTable.Columns.NAME.getName(), mContext.getString(R.string.general_chat));
        general.put(ChatsTable.Columns.TYPE.getName(), 0);
        db.insert(ChatsTable.NAME, null, general);
    }

    /**
     * Called when DB_VERSION is raised above the version stored in the file; the existing tables
     * are left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * getWritableDatabase opens the file on the first call and returns the same open database
     * after that. That first open is what triggers onCreate.
     */
    private static SQLiteDatabase db() {
        if (sInstance == null) {
            new DbHelper(LookAroundApp.getApplication());
        }
        return sInstance.getWritableDatabase();
    }

    public static Cursor query(String sql) {
        // No bind arguments are passed, so any values must be written into sql itself.
        return db().rawQuery(sql, null);
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                               String groupBy, String having, String orderBy) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public static long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails, for example on a UNIQUE conflict.
        return db().insert(table, nullColumnHack, values);
    }

    public static int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns how many rows changed, which is 0 when the where clause matches nothing.
        return db().update(table, values, whereClause, whereArgs);
    }
}
