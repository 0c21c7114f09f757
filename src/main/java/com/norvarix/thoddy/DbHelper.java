/*
 * Stores chat dialogs and their messages in a local SQLite database with two tables. The chats
 * table holds one row per dialog, keyed by id and linked to messages through its quickblox column.
 * The chat_messages table holds one row per message, linked back through its dialog column. The
 * nested SQLiteOpenHelper subclass creates both tables and, on upgrade, drops and recreates them
 * empty. Most methods fetch the database from the helper before use, but a few rely on the shared
 * ourDatabase field left by an earlier call. Saving a message also advances its dialog's
 * timestamp, and reading a whole dialog also rewrites the dialog's read column.
 */
package com.norvarix.thoddy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvarix.thoddy.quickblox.model.Message;
import com.norvarix.thoddy.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each instance owns one DbAdapter and caches the last SQLiteDatabase handle it obtained; close()
 * releases the helper when the instance is no longer needed.
 */
public class DbHelper {
	/* for messages */
	public static final String KEY_MESSAGE_ID = "id";
	/**
	 * The timestamp column name is shared by both tables: it orders messages and also holds each
	 * dialog's last-activity time, which the dialog queries sort on.
	 */
	public static final String KEY_MESSAGE_TIME = "timestamp";
	public static final String KEY_MESSAGE_SENDER = "sender";
	public static final String KEY_MESSAGE_SENDER_NAME = "sender_name";
	public static final String KEY_MESSAGE_TEXT = "message";
	public static final String KEY_MESSAGE_ATTACHMENT = "attachement_type";
	public static final String KEY_MESSAGE_URL = "url";
	/**
	 * This has the same column name as KEY_USER_QUICKBLOX, which is why isValidDialog can use it
	 * against the chats table.
	 */
	public static final String KEY_MESSAGE_QB_ID = "quickblox";
	public static final String KEY_MESSAGE_DIALOG = "dialog";
	/**
	 * Same column name as KEY_READ, so the dialog updates below can write the chats table's read
	 * column through this constant.
	 */
	public static final String KEY_MESSAGE_READ = "read";
	public static final String KEY_MESSAGE_MARKABLE = "markable";
	
	/* for dialogs */
	public static final String KEY_ID = "id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_NAME = "name";
	public static final String KEY_USER_GENDER = "gender";
	public static final String KEY_USER_DESCRIPTION = "description";
	public static final String KEY_USER_THOUGHT = "thought";
	public static final String KEY_USER_BIRTHDAY = "birthday";
	public static final String KEY_USER_QUICKBLOX = "quickblox";
	public static final String KEY_USER_QUICKBLOX_UID = "quid";
	public static final String KEY_USER_IMAGE = "image";
	public static final String KEY_USER_AGE = "age";
	public static final String KEY_LOGIN_ID = "login_id";
	public static final String KEY_READ = "read";
	/**
	 * Stored as 1 or 0 by saveMatchUserInfoRequest.
	 */
	public static final String KEY_IS_GROUP = "isGroup";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_MODERATOR = "moderator";
	
	static String TAG = "DbHelper";
	
	private static final String DATABASE_NAME = "Mixle";           
	/**
	 * Raising this number makes onUpgrade drop both tables, so every stored dialog and message is
	 * discarded.
	 */
	private static final int DATABASE_VERSION = 15;            // Database Version
	private static final String DATABASE_TABLE_1 = "chats";    // Table Names
	private static final String MESSAGE_TABLE = "chat_messages";
	/**
	 * Used by cleardb as the id column of both tables.
	 */
	public static final String id = "id";
	private final Context ourContext;

	/**
	 * Set by open(); every read and write goes through this helper.
	 */
	private DbAdapter ourHelper;
	/**
	 * Reassigned by most methods; unreadAvailable, lastMessageTime, isopen and the duplicate check
	 * in saveMessage use whatever value it holds.
	 */
	private SQLiteDatabase ourDatabase;
	
	/**
	 * Returns the dialog's messages in ascending timestamp order. An unknown dialog gives an empty
	 * list. A query or read error is swallowed, and the method returns the rows collected before
	 * the failure.
	 */
	public ArrayList<Message> getMessages(String dialog) {
		ArrayList<Message> messages = new ArrayList<Message>();
		Cursor c = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			c = ourDatabase.query(MESSAGE_TABLE, new String[] { KEY_MESSAGE_ID,
					KEY_MESSAGE_DIALOG, KEY_MESSAGE_TIME, KEY_MESSAGE_SENDER,
					KEY_MESSAGE_SENDER_NAME, KEY_MESSAGE_TEXT,
					KEY_MESSAGE_ATTACHMENT, KEY_MESSAGE_QB_ID,
					KEY_MESSAGE_URL, KEY_MESSAGE_READ, KEY_MESSAGE_MARKABLE },
					KEY_MESSAGE_DIALOG + " = ? ", new String[] { dialog }, null,
					null, KEY_MESSAGE_TIME);

			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				// The integer flags map to booleans by comparing with 1, so a stored 0 or any
				// other value reads as false.
				Message m = new Message(c.getString(c
						.getColumnIndex(KEY_MESSAGE_QB_ID)), c.getString(c
						.getColumnIndex(KEY_MESSAGE_DIALOG)), c.getString(c
						.getColumnIndex(KEY_MESSAGE_TEXT)),
						c.getInt(c.getColumnIndex(KEY_MESSAGE_SENDER)),
						c.getLong(c.getColumnIndex(KEY_MESSAGE_TIME)),
						c.getString(c.getColumnIndex(KEY_MESSAGE_ATTACHMENT)),
						c.getString(c.getColumnIndex(KEY_MESSAGE_URL)),
						c.getInt(c.getColumnIndex(KEY_MESSAGE_READ)) == 1,
						c.getInt(c.getColumnIndex(KEY_MESSAGE_MARKABLE)) == 1,
						c.getString(c.getColumnIndex(KEY_MESSAGE_SENDER_NAME)));

				messages.add(m);
				c.moveToNext();
			}
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			if (c != null)
				c.close();
		}

		return messages;
	}

	/**
	 * True when at least one chats row has this dialog id in its quickblox column; an error yields
	 * false. String.valueOf turns a null argument into the text "null" instead of a null bind
	 * value.
	 */
	public boolean isValidDialog(String dialog) {
		boolean result = false;
		try {
			ourDatabase = ourHelper.getReadableDatabase();
			Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_1
					+ " WHERE " + KEY_MESSAGE_QB_ID + "=?",
					new String[] { String.valueOf(dialog) });
			if (c == null || c.getCount() == 0)
				result = false;
			else
				result = true;
			if (c != null)
				c.close();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
		return result;
	}
	/**
	 * Counts unread messages across all dialogs through the cached handle, so the constructor's
	 * open() must have set ourDatabase. COUNT(*) always returns one row, giving 0 on an empty
	 * table.
	 */
	public long unreadAvailable() {
		long count = 0;
		Cursor c = ourDatabase.rawQuery("SELECT COUNT(*) FROM "
				+ MESSAGE_TABLE + " WHERE " + KEY_MESSAGE_READ + "=0", null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			count = c.getLong(0);
		}
		c.close();

		return count;
	}
	/**
	 * Returns the largest stored timestamp for the dialog, using the cached handle as
	 * unreadAvailable does.
	 */
	public long lastMessageTime(String dialog) {
		long lastTime = 0;
		Cursor c = ourDatabase.rawQuery("SELECT MAX(`" + KEY_MESSAGE_TIME
				+ "`) FROM " + MESSAGE_TABLE + " WHERE " + KEY_MESSAGE_DIALOG
				+ " = ?", new String[] { String.valueOf(dialog) });
		if (c.getCount() > 0) {
			c.moveToFirst();
			lastTime = c.getLong(0);
		}
		c.close();

		return lastTime;
	}

	/**
	 * Counts the dialog's messages whose read column is 0; any error returns 0.
	 */
	public int getUnread(String dialog) {
		int count = 0;
		try {
			ourDatabase = ourHelper.getReadableDatabase();
			Cursor c = ourDatabase.rawQuery("SELECT COUNT(*) FROM "
					+ MESSAGE_TABLE + " WHERE " + KEY_MESSAGE_DIALOG + "=?"
					+ " AND " + KEY_MESSAGE_READ + "=0",
					new String[] { String.valueOf(dialog) });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				count = c.getInt(0);
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
		return count;
	}
	/**
	 * The database is opened immediately, so the first construction triggers table creation or
	 * upgrade.
	 */
	public DbHelper(Context c) {
		ourContext = c;
		open();
	}
	/**
	 * Each call builds a new DbAdapter that replaces the previous one. getWritableDatabase is what
	 * runs onCreate or onUpgrade. A failure is only printed, leaving ourDatabase as it was, and
	 * the method returns this either way.
	 */
	public DbHelper open() {
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "");
			
			ourHelper = new DbAdapter(ourContext);
			ourDatabase = ourHelper.getWritableDatabase();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
		return this;
	}

	/**
	 * Closing the helper also closes the database it handed out; errors are swallowed.
	 */
	public void close() {
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "");
			
			ourHelper.close();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
	}	
	/**
	 * Reports only the cached handle's state; it does not reopen anything.
	 */
	public boolean isopen() {
		return ourDatabase.isOpen();
	}

	/**
	 * Inserts a message and returns it as a Message, or returns null when a row with the same
	 * quickblox id already exists or the insert fails. The returned object carries the converted
	 * time and the read flag as decided below, not necessarily the arguments.
	 */
	public Message saveMessage(String dialogid, String message,
			String quickblox, int sender, long time, String attachmentType,
			String attachmentURL, boolean isRead, boolean markable, 
			String sender_name) {
		// Duplicate detection is by quickblox id alone, across all dialogs.
		Cursor cCheck = ourDatabase.rawQuery("SELECT * FROM " + MESSAGE_TABLE
				+ " WHERE " + KEY_MESSAGE_QB_ID + " = ?",
				new String[] { String.valueOf(quickblox) });
		if (cCheck.getCount() > 0) {
			cCheck.close();
			return null;
		}
		cCheck.close();

		// milliseconds are stored as seconds
		if (time > 55451815334L) {
			// A time above the threshold is divided by 1000 and rounded. For example,
			// 1700000000500 becomes round(1700000000.5) = 1700000001, while 1700000000 is below
			// the threshold and is kept.
			time = Math.round(time / 1000.0);
		}

		// check if there is message after this on the same dialog
		if (!markable && !isRead) {
			// An unread, non-markable message is stored as read when the dialog already has a read
			// message with a later time. For example, saving time 100 beside a read row at 120
			// stores read = 1. The numeric time is concatenated into the SQL, and the dialog is
			// bound.
			cCheck = ourDatabase.rawQuery("SELECT COUNT(*) as c FROM "
					+ MESSAGE_TABLE + " WHERE " + KEY_MESSAGE_DIALOG + " = ? "
					+ "AND " + KEY_MESSAGE_TIME + " > "
					+ time + " AND " + KEY_MESSAGE_READ + " = 1",
					new String[] { String.valueOf(dialogid) });

			// COUNT(*) always yields one row; the alias c lets getColumnIndex find the count.
			if (cCheck.getCount() > 0) {
				cCheck.moveToFirst();

				if (cCheck.getInt(cCheck.getColumnIndex("c")) > 0)
					isRead = true;
				else
					isRead = false;
			}
			cCheck.close();
		}
		
		// Booleans are stored as integers 1 and 0, matching how getMessages reads them back.
		ContentValues cv = new ContentValues();
		cv.put(KEY_MESSAGE_DIALOG, dialogid);
		cv.put(KEY_MESSAGE_TEXT, message);
		cv.put(KEY_MESSAGE_SENDER, sender);
		cv.put(KEY_MESSAGE_SENDER_NAME, sender_name);
		cv.put(KEY_MESSAGE_TIME, time);
		cv.put(KEY_MESSAGE_QB_ID, quickblox);
		cv.put(KEY_MESSAGE_ATTACHMENT, attachmentType);
		cv.put(KEY_MESSAGE_URL, attachmentURL);
		cv.put(KEY_MESSAGE_READ, isRead ? 1 : 0);
		cv.put(KEY_MESSAGE_MARKABLE, markable ? 1 : 0);
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the check below
		// turns a failed insert into null.
		ourDatabase = ourHelper.getWritableDatabase();
		// saving the message to database
		long inID = ourDatabase.insert(MESSAGE_TABLE, null, cv);

		// Raises the owning dialog's timestamp to this message's time only when the stored time is
		// older. Saving an earlier message therefore never moves the dialog back.
		if (inID > 0) {
			// update the relative dialog
			// auto check the time
			ourDatabase.execSQL("UPDATE " + DATABASE_TABLE_1 + " SET `"
					+ KEY_MESSAGE_TIME + "` = " + time + " " + "WHERE "
					+ KEY_USER_QUICKBLOX + "=? AND  `"
					+ KEY_MESSAGE_TIME + "` < " + time,
					new Object[] { String.valueOf(dialogid) });

			return new Message(quickblox, dialogid, message, sender, time,
					attachmentType, attachmentURL, isRead, markable, sender_name);
		} else {
			return null;
		}

	}

	/**
	 * Deletes rows with id greater than 0 from both tables. Rows whose id is zero or negative
	 * stay, which can happen because saveMatchUserInfoRequest writes the id itself.
	 */
	public void cleardb() {
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			ourDatabase.execSQL("DELETE FROM " + DATABASE_TABLE_1 + " "
					+ "WHERE " + id + "" + ">0");
			ourDatabase.execSQL("DELETE FROM " + MESSAGE_TABLE + " WHERE " + id
					+ ">0");
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Inserts a dialog row with the caller's id and returns the new row id. It returns -1 when a
	 * row with that id exists, when that check throws, or when the insert fails. Every chats
	 * column is NOT NULL, so a null text argument makes the insert fail. The stored timestamp is
	 * the current clock, not a passed-in value.
	 */
	public long saveMatchUserInfoRequest(String KEY_id, String user_id,
			String user_name, String user_gender, String user_birthday,
			String user_description, String user_thought,
			String user_quickblox, String user_image, String user_age,
			String login_id, int read, long time, int user_quickblox_id, String location,
			boolean isGroup, int moderator) {
		long insertedRowID = -1L;
		ourDatabase = ourHelper.getWritableDatabase();

		Date today = new Date();
		// Date.getTime is in milliseconds; dividing by 1000.0 and rounding gives seconds, so
		// 1700000000499 becomes 1700000000.
		Long sent = Math.round(today.getTime() / (double) 1000);

		ourDatabase = ourHelper.getReadableDatabase();
		try {
			Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_1
					+ " WHERE " + KEY_ID + "=?",
					new String[] { String.valueOf(KEY_id) });
			if (c != null && c.getCount() > 0) {
				c.close();
				return -1L;
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
			// A failed existence check aborts without inserting.
			return -1L;
		}

		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "saveMatchUserInfoRequest ()");
			
			ContentValues cv = new ContentValues();
			cv.put(KEY_ID, KEY_id);
			cv.put(KEY_USER_ID, user_id);
			cv.put(KEY_USER_NAME, user_name);
			cv.put(KEY_USER_GENDER, user_gender);
			cv.put(KEY_USER_BIRTHDAY, user_birthday);
			cv.put(KEY_USER_DESCRIPTION, user_description);
			cv.put(KEY_USER_THOUGHT, user_thought);
			cv.put(KEY_USER_QUICKBLOX, user_quickblox);
			cv.put(KEY_USER_QUICKBLOX_UID, user_quickblox_id);
			cv.put(KEY_USER_IMAGE, user_image);
			cv.put(KEY_USER_AGE, user_age);
			cv.put(KEY_LOGIN_ID, login_id);
			cv.put(KEY_READ, read);
			cv.put(KEY_IS_GROUP, isGroup ? 1 : 0);
			cv.put(KEY_MESSAGE_TIME, sent);
			cv.put(KEY_LOCATION, location);
			cv.put(KEY_MODERATOR, moderator);
			
			insertedRowID = ourDatabase.insert(DATABASE_TABLE_1, null, cv);
			if (AppUtils.showLogs)
				Log.v(TAG, "insertedRowID " + insertedRowID + "  KEY_USER_NAME  " + user_name);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
		if (AppUtils.showLogs)
			Log.e(TAG, "saveMatchUserInfoRequest...insertedRowID..." + insertedRowID);
		return insertedRowID;
	}
	/**
	 * Writes a dialog's read column and timestamp, matched by id, only if CheckKeyIDs finds the
	 * row. The time is converted as in saveMessage. Unlike the update in saveMessage, it replaces
	 * the time even when the new value is earlier.
	 */
	public void UpdateDBTable(String KEY_id, int read_status, long dateReceived) {

		if (dateReceived > 55451815334L) {
			dateReceived = Math.round(dateReceived / 1000.0);
		}

		ourDatabase = ourHelper.getWritableDatabase();
		if (CheckKeyIDs(KEY_id)) {
			String strFilter = KEY_ID + "= ?";
			ContentValues args = new ContentValues();
			args.put(KEY_MESSAGE_READ, read_status);
			args.put(KEY_MESSAGE_TIME, dateReceived);
			ourDatabase.update(DATABASE_TABLE_1, args, strFilter, new String[] { KEY_id });
			// This line logs whether or not AppUtils.showLogs is set.
			Log.e(TAG, "UpdateDBTable   " + KEY_id + "  read_status " + read_status);
		}
	}
	/**
	 * Marks every message with this quickblox id as read; an unknown id updates nothing.
	 */
	public void readMessage(String quickblox) {
		ourDatabase = ourHelper.getWritableDatabase();
		String strFilter = KEY_MESSAGE_QB_ID + "=?";
		ContentValues args = new ContentValues();
		args.put(KEY_MESSAGE_READ, 1);
		ourDatabase.update(MESSAGE_TABLE, args, strFilter,
				new String[] { String.valueOf(quickblox) });
	}
	/**
	 * Marks every message of the dialog read, then resetUnread writes 0 to the dialog row's read
	 * column. On chats rows, 0 therefore follows a full read, while setUnread writes 1.
	 */
	public void readAllMessage(String dialog) {
		ourDatabase = ourHelper.getWritableDatabase();
		String strFilter = KEY_MESSAGE_DIALOG + "=?";
		ContentValues args = new ContentValues();
		args.put(KEY_MESSAGE_READ, 1);
		ourDatabase.update(MESSAGE_TABLE, args, strFilter,
				new String[] { String.valueOf(dialog) });

		resetUnread(dialog);
	}

	/**
	 * Writes 1 to the dialog's read column and overwrites its timestamp unconditionally, after the
	 * same conversion as saveMessage.
	 */
	public void setUnread(String quickblox, long time) {
		if (time > 55451815334L) {
			time = Math.round(time / 1000.0);
		}
		ourDatabase = ourHelper.getWritableDatabase();
		String strFilter = KEY_USER_QUICKBLOX + "= ?";
		ContentValues args = new ContentValues();
		args.put(KEY_MESSAGE_READ, 1);
		args.put(KEY_MESSAGE_TIME, time);
		ourDatabase.update(DATABASE_TABLE_1, args, strFilter,
				new String[] { String.valueOf(quickblox) });
	}

	/**
	 * Overwrites only the dialog's timestamp, even with an earlier value, after the same
	 * conversion.
	 */
	public void setLastTime(String quickblox, long time) {
		if (time > 55451815334L) {
			time = Math.round(time / 1000.0);
		}
		ourDatabase = ourHelper.getWritableDatabase();
		String strFilter = KEY_USER_QUICKBLOX + "= ?";
		ContentValues args = new ContentValues();
		args.put(KEY_MESSAGE_TIME, time);
		ourDatabase.update(DATABASE_TABLE_1, args, strFilter,
				new String[] { String.valueOf(quickblox) });
	}
	/**
	 * Matches the dialog by its quickblox column, the same value that messages carry in their
	 * dialog column.
	 */
	public void resetUnread(String quickblox) {
		ourDatabase = ourHelper.getWritableDatabase();
		String strFilter = KEY_USER_QUICKBLOX + "= ?";
		ContentValues args = new ContentValues();
		args.put(KEY_MESSAGE_READ, 0);
		ourDatabase.update(DATABASE_TABLE_1, args, strFilter,
				new String[] { String.valueOf(quickblox) });
	}
	/**
	 * Returns the dialog rows for one login id, newest timestamp first, positioned on the first
	 * row when non-empty. The caller owns the cursor and must close it. A query error returns
	 * null.
	 */
	public Cursor getMatchUserInfoRequest(String rowUserId_ToBeSearched) {
		Cursor matchUserInfoRequestcursor = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "getMatchUserInfoRequest()");
			matchUserInfoRequestcursor = ourDatabase.query(DATABASE_TABLE_1,
					new String[] { KEY_ID, KEY_USER_ID, KEY_USER_NAME,
							KEY_USER_GENDER, KEY_USER_BIRTHDAY,
							KEY_USER_DESCRIPTION, KEY_USER_THOUGHT,
							KEY_USER_QUICKBLOX, KEY_USER_IMAGE, KEY_USER_AGE,
							KEY_LOGIN_ID, KEY_READ, KEY_IS_GROUP,
							KEY_USER_QUICKBLOX_UID, KEY_MESSAGE_TIME,
							KEY_LOCATION, KEY_MODERATOR }, KEY_LOGIN_ID
							+ " = ? ", new String[] { rowUserId_ToBeSearched },
					null, null, KEY_MESSAGE_TIME + " DESC ");
			
			if (AppUtils.showLogs)
				Log.v(TAG, "cursor  " + matchUserInfoRequestcursor);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			if (matchUserInfoRequestcursor != null
					&& matchUserInfoRequestcursor.getCount() > 0)
				matchUserInfoRequestcursor.moveToFirst();
		}

		return matchUserInfoRequestcursor;
	}
	/**
	 * Same as the login lookup but matches user_id; removeUnMatchedUserInfoRequest relies on its
	 * newest-first order.
	 */
	public Cursor getMatchUserInfoRequestByUID(String rowUserId_ToBeSearched) {
		Cursor matchUserInfoRequestcursor = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "getMatchUserInfoRequest()");
			matchUserInfoRequestcursor = ourDatabase.query(DATABASE_TABLE_1,
					new String[] { KEY_ID, KEY_USER_ID, KEY_USER_NAME,
							KEY_USER_GENDER, KEY_USER_BIRTHDAY,
							KEY_USER_DESCRIPTION, KEY_USER_THOUGHT,
							KEY_USER_QUICKBLOX, KEY_USER_IMAGE, KEY_USER_AGE,
							KEY_LOGIN_ID, KEY_READ, KEY_IS_GROUP,
							KEY_USER_QUICKBLOX_UID, KEY_MESSAGE_TIME,
							KEY_LOCATION, KEY_MODERATOR }, KEY_USER_ID	+ " = ? ", 
							new String[] { rowUserId_ToBeSearched },
					null, null, KEY_MESSAGE_TIME + " DESC ");
			
			if (AppUtils.showLogs)
				Log.v(TAG, "cursor  " + matchUserInfoRequestcursor);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			if (matchUserInfoRequestcursor != null
					&& matchUserInfoRequestcursor.getCount() > 0)
				matchUserInfoRequestcursor.moveToFirst();
		}

		return matchUserInfoRequestcursor;
	}
	/**
	 * Returns every dialog row, newest first, but its projection omits quid, timestamp, location
	 * and moderator, so callers cannot read those columns from this cursor.
	 */
	public Cursor getMatchUserInfoRequest() {
		Cursor matchUserInfoRequestcursor = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "getMatchUserInfoRequest()");
			matchUserInfoRequestcursor = ourDatabase.query(DATABASE_TABLE_1,
					new String[] { KEY_ID, KEY_USER_ID, KEY_USER_NAME,
							KEY_USER_GENDER, KEY_USER_BIRTHDAY,
							KEY_USER_DESCRIPTION, KEY_USER_THOUGHT,
							KEY_USER_QUICKBLOX, KEY_USER_IMAGE, KEY_USER_AGE,
							KEY_LOGIN_ID, KEY_READ, KEY_IS_GROUP }, null,
					null, null, null, KEY_MESSAGE_TIME + " DESC ");

			if (AppUtils.showLogs)
				Log.v(TAG, "cursor  " + matchUserInfoRequestcursor);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			if (matchUserInfoRequestcursor != null
					&& matchUserInfoRequestcursor.getCount() > 0)
				matchUserInfoRequestcursor.moveToFirst();
		}

		return matchUserInfoRequestcursor;
	}
	/**
	 * Returns the newest message text for the dialog, or "Image received" whenever that message
	 * has any attachment type. It returns an empty string when there are no messages or on error.
	 * LIMIT 0,1 keeps only the first row after sorting.
	 */
	public String getLastMessage(String dialog) {
		String record = "";
		try {
			ourDatabase = ourHelper.getWritableDatabase();
			Cursor c = ourDatabase.rawQuery("SELECT " + KEY_MESSAGE_TEXT + ","
					+ KEY_MESSAGE_ATTACHMENT + " FROM " + MESSAGE_TABLE
					+ " WHERE " + KEY_MESSAGE_DIALOG + " = ? "
					+ "ORDER BY " + KEY_MESSAGE_TIME + " DESC LIMIT 0,1 ",
					new String[] { String.valueOf(dialog) });

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				record = c.getString(0);
				if (c.getString(1) != null)
					record = "Image received";
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}

		return record;
	}

	/**
	 * Returns the highest id in the chats table rather than a row count. With ids 1, 2 and 5 it
	 * returns 5.
	 */
	public int getTotalMatchUserCount() {
		Cursor c = null;
		int maxId = 0;
		ourDatabase = ourHelper.getReadableDatabase();
		try {
			c = ourDatabase.rawQuery("SELECT MAX(id) FROM " + DATABASE_TABLE_1,
					null);
			
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}finally {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				maxId = c.getInt(0);
			}			
			if (c != null)
				c.close();
		}
		return maxId;
	}

	/**
	 * True when any chats row has this user_id; a query error yields false.
	 */
	public Boolean isMatchUserIdExists(String rowUserId_ToBeSearched) {
		Boolean isAvailable = false;
		Cursor c = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "isMatchUserIdExists()");
			c = ourDatabase.query(DATABASE_TABLE_1,
					new String[] { KEY_USER_ID }, KEY_USER_ID	+ " = ? ",
					new String[] { rowUserId_ToBeSearched }, null, null, null);
			if (AppUtils.showLogs)
				Log.v(TAG, "cursor " + c);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				isAvailable = true;
			} else
				isAvailable = false;
			if (c != null)
				c.close();
		}
		return isAvailable;
	}
	/**
	 * Same existence test as isMatchUserIdExists but on the id column; UpdateDBTable uses it as a
	 * guard.
	 */
	public Boolean CheckKeyIDs(String rowUserId_ToBeSearched) {
		Boolean isAvailable = false;
		Cursor c = null;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "CheckKeyIDs()  " + rowUserId_ToBeSearched);
			c = ourDatabase.query(DATABASE_TABLE_1, new String[] { KEY_ID },
					KEY_ID + " = ? ", new String[] { rowUserId_ToBeSearched },
					null, null, null);
			if (AppUtils.showLogs)
				Log.v(TAG, "cursor " + c);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		} finally {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				isAvailable = true;
			} else
				isAvailable = false;
			if (c != null)
				c.close();
		}
		return isAvailable;
	}
	/**
	 * Deletes a user's messages and dialog rows and returns true if either delete removed
	 * anything. Messages are removed only for the dialog on the cursor's first row, the newest by
	 * timestamp. The second delete removes every chats row with that user_id.
	 */
	public boolean removeUnMatchedUserInfoRequest(
			String rowUserId_ToBeRemoved) {
		int rowsAffected = 0;
		ourDatabase = ourHelper.getWritableDatabase();
		try {
			if (AppUtils.showLogs)
				Log.v(TAG, "removeUnMatchedUserInfoRequest   " + rowUserId_ToBeRemoved);

			// This cursor comes from getMatchUserInfoRequestByUID and is owned here, so it is
			// closed below.
			Cursor c = getMatchUserInfoRequestByUID(rowUserId_ToBeRemoved);
			if (c != null & c.getCount() > 0) {
				c.moveToFirst();
				// The dialog id must be read before the chats rows are deleted, because afterwards
				// nothing links the messages to this user.
				String dialog = c.getString(c.getColumnIndex(KEY_USER_QUICKBLOX));

				rowsAffected += ourDatabase.delete(MESSAGE_TABLE,
						KEY_MESSAGE_DIALOG + " = ? ", new String[] { dialog });
			}
			if (c != null)
				c.close();

			rowsAffected += ourDatabase.delete(DATABASE_TABLE_1, KEY_USER_ID
					+ " = ? ", new String[] { rowUserId_ToBeRemoved });
			if (AppUtils.showLogs)
				Log.v(TAG, "rowsAffected" + rowsAffected);
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
		if (AppUtils.showLogs)
			Log.e(TAG, "removeUnMatchedUserInfoRequest removed row: " + rowsAffected);
		
		// The count sums both deletes, so deleting only messages or only dialog rows still returns
		// true.
		return rowsAffected > 0;
	}


	/**
	 * A null where clause deletes every row, with no id filter as in cleardb.
	 */
	public void clearUserTable() {
		try {
			ourDatabase = ourHelper.getWritableDatabase();
			ourDatabase.delete(DATABASE_TABLE_1, null, null);			
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every message row; the dialog rows and their timestamps are left as they were.
	 */
	public void clearMessageTable() {
		try {
			ourDatabase = ourHelper.getWritableDatabase();
			ourDatabase.delete(MESSAGE_TABLE, null, null);			
		} catch (Exception e) {
			if (AppController_Thoddy.DEBUG)
				e.printStackTrace();
		}
	}	

	/**
	 * Opens the database file at the outer class's version number; the tables exist once its first
	 * open has run onCreate.
	 */
	private static class DbAdapter extends SQLiteOpenHelper {

		public DbAdapter(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every chats column is NOT NULL, so each insert must supply all of them. Messages require
		 * only sender_name. A failing statement is printed only when AppController_Thoddy.DEBUG is
		 * set.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				if (AppUtils.showLogs)
					Log.v(TAG, "onCreate() ");

				// The id column is AUTOINCREMENT, but saveMatchUserInfoRequest supplies its own
				// value for it.
				String CREATE_JABBER_TABLE = "CREATE TABLE "
						+ DATABASE_TABLE_1 + " (" + KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT , "
						+ KEY_USER_ID + " TEXT NOT NULL,"
						+ KEY_USER_NAME + " TEXT NOT NULL,"
						+ KEY_USER_GENDER + " TEXT NOT NULL,"
						+ KEY_USER_BIRTHDAY + " TEXT NOT NULL,"
						+ KEY_USER_DESCRIPTION + " TEXT NOT NULL,"
						+ KEY_USER_THOUGHT + " TEXT NOT NULL,"
						+ KEY_USER_QUICKBLOX + " TEXT NOT NULL,"
						+ KEY_USER_QUICKBLOX_UID + " INTEGER NOT NULL,"
						+ KEY_USER_IMAGE + " TEXT NOT NULL,"
						+ KEY_USER_AGE + " TEXT NOT NULL,"
						+ KEY_LOGIN_ID + " TEXT NOT NULL," 
						+ KEY_LOCATION + " TEXT NOT NULL,"
						+ KEY_READ + " INTEGER NOT NULL ,"
						+ KEY_MODERATOR + " INTEGER NOT NULL ,"
						+ KEY_IS_GROUP + " INTEGER NOT NULL ,"
						+ KEY_MESSAGE_TIME + " INTEGER NOT NULL "
						+ ");";
				

				db.execSQL(CREATE_JABBER_TABLE);

				String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MESSAGE_TABLE
						+ "(" + KEY_MESSAGE_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
						+ KEY_MESSAGE_TEXT + " TEXT ," + KEY_MESSAGE_ATTACHMENT
						+ " TEXT ," + KEY_MESSAGE_URL + " TEXT ,"
						+ KEY_MESSAGE_SENDER + " INTEGER ,"
						+ KEY_MESSAGE_SENDER_NAME + " TEXT NOT NULL,"
						+ KEY_MESSAGE_TIME + " INTEGER ,"
						+ KEY_MESSAGE_DIALOG + " TEXT ," + KEY_MESSAGE_QB_ID
						+ " TEXT ," + KEY_MESSAGE_READ + " INTEGER ,"
						+ KEY_MESSAGE_MARKABLE + " INTEGER )";
				db.execSQL(CREATE_MESSAGE_TABLE);
				Log.w(TAG, "onCreateSQL==" + MESSAGE_TABLE);
			} catch (Exception e) {
				if (AppController_Thoddy.DEBUG)
					e.printStackTrace();
			}
		}

		/**
		 * Ignores oldVersion and newVersion. Both tables are dropped and rebuilt by onCreate, so
		 * any upgrade discards all dialogs and messages.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				if (AppUtils.showLogs)
					Log.v(TAG, "");
				
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
				db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
				onCreate(db);
			} catch (Exception e) {
				if (AppController_Thoddy.DEBUG)
					e.printStackTrace();
			}
		}
	}
}
