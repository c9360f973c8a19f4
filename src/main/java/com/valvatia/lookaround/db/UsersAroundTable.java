/*
 * Keeps the local table of users: its schema, queries that turn rows into User objects, and
 * conversion of a User into ContentValues for inserts. getUserByUuid answers from the local row,
 * joined with blocked_users for the blocked flag. When no row exists, it returns a uuid-only User,
 * inserts that as a row and asks the server for the account through a shared, lazily started
 * SpiceManager, whose listener later stores the full account. Reads depend on columns arriving in
 * Columns declaration order, since cursorToObject indexes by ordinal.
 */
package com.valvatia.lookaround.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.api.interfaces.SpiceContext;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.GetAccountRequest;
import com.valvatia.lookaround.api.response.GetAccountResponse;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.service.AppService;

import java.util.ArrayList;
import java.util.List;

public class UsersAroundTable extends ITable implements SpiceContext {
	
	/**
	 * Shared by every caller and by the request listener, and started on first use with the
	 * application context.
	 */
	private static SpiceManager sSpiceManager = new SpiceManager(AppService.class);
	/**
	 * Holds the last user produced by getUserByUuid and is reassigned by the listener when an
	 * account arrives, so a later call or a late response replaces it.
	 */
	private static User sUser;
	
	public static final String NAME = "users";

	public static final int URL_QUERY = 3;

	public static final Uri URI = BASE_CONTENT_URI.buildUpon().appendPath(NAME).build();

	/**
	 * Declaration order is also the read order: cursorToObject indexes each column by its ordinal,
	 * so adding or reordering constants shifts every read.
	 */
	public enum Columns {
		ID("INTEGER", "_id"),
		UUID("TEXT", "uuid"),
		NICKNAME("TEXT", "nickname"),
		SEX("INTEGER", "sex"),
		AVATAR("INTEGER", "avatar"),
		AGE("INTEGER", "age"),		
		LATITUDE("REAL", "latitude"),
		LONGITUDE("REAL", "longitude"),
		ONLINE("INTEGER", "online"),
		OPENED("INTEGER", "open_location"),
		BLOCKED("INTEGER", "blocked");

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

	@Override
	public SpiceManager getSpiceManager() {
		return startedSpiceManager();
	}

	/**
	 * Starts the manager only if it is not running, so repeated calls reuse one started instance.
	 */
	private static SpiceManager startedSpiceManager() {
		if (!sSpiceManager.isStarted()) {
			sSpiceManager.start(LookAroundApp.getApplication().getApplicationContext());
		}
		return sSpiceManager;
	}
	
	/**
	 * Select all users
	 * @return Cursor with users
	 */
	public static Cursor getCursor() {
		
		// SELECT * returns columns in creation order, which getCreation takes from Columns, so
		// cursorToObject can read these rows.
		String query = "SELECT * FROM " + NAME + 
				" ORDER BY " + UsersAroundTable.Columns.ID.getName(); 
		
		return DbHelper.query(query);
	}
	
	public static User getUserByUuid(final String uuid) {

		// Lists the users columns in Columns order and appends bl.blocked as column 10, matching
		// BLOCKED's ordinal. The uuid is escaped with sqlEscapeString before it goes into the SQL.
		String query = "SELECT u._id, u.uuid, u.nickname, u.sex, u.avatar, u.age, u.latitude, u.longitude, u.online, u.open_location, bl.blocked " +
				" FROM " + NAME + " AS u" +
				"  LEFT JOIN blocked_users AS bl ON u." + Columns.UUID.getName() + " = bl.uuid" +
				" WHERE u." + Columns.UUID.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
		
		Cursor cur = DbHelper.query(query);
		
		sUser = new User();
		
		// No local row. execute returns before the response arrives, so the insert and return
		// below use the User as it is at that moment, known only by its uuid. The listener
		// replaces sUser and stores the account later.
		if (!cur.moveToFirst()) {
			sUser.setUuid(uuid);
			SimpleRequestListener<GetAccountResponse> listener = new SimpleRequestListener<GetAccountResponse>() {

				@Override
				public void onRequestFailure(SpiceException spiceException) {

					super.onRequestFailure(spiceException);
				}

				@Override
				public void onRequestSuccess(GetAccountResponse result) {

					super.onRequestSuccess(result);
					
					sUser = result.getUser();
					// The fetched account replaces the placeholder row, and a chat made for this
					// uuid meanwhile gets the nickname as its name.
					ContentResolver resolver = LookAroundApp.getApplication().getContentResolver();
					resolver.insert(UsersAroundTable.URI, UsersAroundTable.toContentValues(sUser, false));
					ContentValues chatName = new ContentValues();
					chatName.put(ChatsTable.Columns.NAME.getName(), sUser.getNickname());
					resolver.update(ChatsTable.URI, chatName, ChatsTable.Columns.UUID.getName() + " = ? AND "
							+ ChatsTable.Columns.NAME.getName() + " IS NULL", new String[]{uuid});
				}

			};
			
			GetAccountRequest request = new GetAccountRequest(uuid);
			startedSpiceManager().execute(request, listener);
			
			ContentResolver resolver = LookAroundApp.getApplication().getContentResolver();
			// Inserts with locationSaved true, so the latitude and longitude of the uuid-only User
			// are written as well.
			resolver.insert(UsersAroundTable.URI, UsersAroundTable.toContentValues(sUser, true));
		} else {
			// Only the first matching row is read.
			sUser = cursorToObject(cur);
		}
		
		if (!cur.isClosed()) {
			cur.close();
		}
		
		return sUser;
	}

	/**
	 * Select all users around from database
	 * 
	 * @param whereClause
	 * @param orderBy
	 * @return users
	 */
	public static ArrayList<User> get(String whereClause, String orderBy) {
		
		ArrayList<User> array = new ArrayList<User>();

		// Passes getColumnsList explicitly so the cursor's column order matches the ordinals
		// cursorToObject uses; the result is an empty list when the cursor is null or has no rows.
		Cursor cur = DbHelper.query(NAME, getColumnsList(), whereClause, null, null, null, orderBy);

		if (cur != null && cur.moveToFirst()) {
			
			do {
				array.add(cursorToObject(cur));
			} while (cur.moveToNext());
		}
		
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}

		return array;
	}

	public static User cursorToObject(Cursor cur) {
		
		User user = new User();

		user.setId(cur.getInt(Columns.ID.ordinal()));
		user.setUuid(cur.getString(Columns.UUID.ordinal()));
		user.setNickname(cur.getString(Columns.NICKNAME.ordinal()));
		user.setSex(Sex.valueOf(cur.getInt(Columns.SEX.ordinal())));
		user.setAvatar(cur.getString(Columns.AVATAR.ordinal()));
		user.setAge(cur.getInt(Columns.AGE.ordinal()));
		user.setLatitude(cur.getFloat(Columns.LATITUDE.ordinal()));
		user.setLongitude(cur.getFloat(Columns.LONGITUDE.ordinal()));
		user.setOnline(cur.getInt(Columns.ONLINE.ordinal()));
		user.setOpenLocation(cur.getInt(Columns.OPENED.ordinal()));
		
		// OPENED has ordinal 9, so BLOCKED is read only when the cursor has more than 10 columns,
		// that is all 11, and blocked is true only for the value 1.
		if (cur.getColumnCount() > Columns.OPENED.ordinal() + 1) {
			user.setBlocked(cur.getInt(Columns.BLOCKED.ordinal()) == 1);
		}
		
		return user;
	}

	public static Columns[] getColumns() {
		return Columns.values();
	}

	public static String[] getColumnsList() {
		Columns[] columns = getColumns();
		String[] stringColumns = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			stringColumns[i] = columns[i].getName();
		}
		return stringColumns;
	}

	public static String getCreation() {
		
		String query = "CREATE TABLE IF NOT EXISTS " + NAME + " (" +
				Columns.ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, ";

		List<String> pairs = new ArrayList<String>();
		// Skips ID at index 0, which is declared above as the autoincrement key.
		for (int i = 1; i < Columns.values().length; i++) {
			pairs.add(Columns.values()[i] + " " + Columns.values()[i].getType());
		}

		query += TextUtils.join(", ", pairs);

		query += ");";
		
		return query;
	}
	
	/**
	 * With locationSaved false, the latitude and longitude keys are left out of the values. The
	 * blocked value comes from DbController.isUserBlocked for the uuid, not from the User's own
	 * field. getSex must not return null, because toInt is called on it.
	 */
	public static ContentValues toContentValues(User user, boolean locationSaved) {
		
		ContentValues cv = new ContentValues();
		cv.put(Columns.UUID.getName(), user.getUuid());
		cv.put(Columns.NICKNAME.getName(), user.getNickname());
		cv.put(Columns.AVATAR.getName(), user.getAvatar());
		cv.put(Columns.AGE.getName(), user.getAge());
		if (locationSaved) {
			cv.put(Columns.LATITUDE.getName(), user.getLatitude());
			cv.put(Columns.LONGITUDE.getName(), user.getLongitude());
		}
		
		cv.put(Columns.SEX.getName(), user.getSex().toInt());
		cv.put(Columns.OPENED.getName(), user.getOpenLocation());
		cv.put(Columns.ONLINE.getName(), user.getOnline());
		cv.put(Columns.BLOCKED.getName(), DbController.isUserBlocked(user.getUuid()) ? 1 : 0);
		
		return cv;
	}
}
