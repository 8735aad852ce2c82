package com.dravilix.callblocker.madeeasy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravilix.callblocker.madeeasy.CallLogEntry;

/**
 * The app's own storage in lite.db: the block list and the history of the calls the blocker
 * ended. An entry typed or picked as a number alone has the number in its name and an empty
 * contact id.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "lite.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_BLACKLIST = "blacklist";
	private static final String TABLE_CALL_LOG = "blocked_calls";
	/** The contact id, or the number for an entry that has no contact id. */
	private static final String ENTRY_KEY = "COALESCE(NULLIF(contact_id, ''), name)";

	private final SQLiteOpenHelper mHelper;
	private final SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_BLACKLIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id TEXT, name TEXT, lookup_key TEXT, contact_uri TEXT, photo_uri TEXT,"
						+ " flag TEXT, match_criteria TEXT)");
				db.execSQL("CREATE TABLE " + TABLE_CALL_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id TEXT, number TEXT, name TEXT, date INTEGER, type INTEGER, call_count INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mDb = mHelper.getWritableDatabase();
	}

	public long addContact(String contactId, String name, String lookupKey, String contactUri, String photoUri,
			String flag, String matchCriteria) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("name", name);
		values.put("lookup_key", lookupKey);
		values.put("contact_uri", contactUri);
		values.put("photo_uri", photoUri);
		values.put("flag", flag);
		values.put("match_criteria", matchCriteria);
		return mDb.insert(TABLE_BLACKLIST, null, values);
	}

	/** Columns: 0 _id, 1 the key deleteContact takes, 2 name or number, 3 lookup key, 4 contact URI, 5 photo URI. */
	public Cursor getAll() {
		return mDb.rawQuery("SELECT _id, " + ENTRY_KEY + " AS contact_key, name, lookup_key, contact_uri, photo_uri FROM "
				+ TABLE_BLACKLIST, null);
	}

	public boolean deleteContact(String key) {
		return mDb.delete(TABLE_BLACKLIST, ENTRY_KEY + " = ?", new String[] { key }) > 0;
	}

	/** True when an entry has this name. */
	public boolean isTarget(String name) {
		return exists("SELECT 1 FROM " + TABLE_BLACKLIST + " WHERE name = ?", name);
	}

	/** True when a stored number matches this one under the entry's match criterion. */
	public boolean isTargetNumber(String number) {
		if (number == null) {
			return false;
		}
		return exists("SELECT 1 FROM " + TABLE_BLACKLIST + " WHERE CASE match_criteria"
				+ " WHEN 'Starts With' THEN substr(?1, 1, length(name)) = name"
				+ " WHEN 'Ends With' THEN substr(?1, -length(name)) = name ELSE name = ?1 END", number);
	}

	private boolean exists(String sql, String arg) {
		Cursor cursor = mDb.rawQuery(sql, new String[] { arg });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public long addCallLogContact(CallLogEntry entry) {
		ContentValues values = new ContentValues();
		values.put("contact_id", entry.contactId);
		values.put("number", entry.number);
		values.put("name", entry.cachedName);
		values.put("date", entry.date);
		values.put("type", entry.type);
		values.put("call_count", entry.callCount);
		return mDb.insert(TABLE_CALL_LOG, null, values);
	}

	/** Newest first. Columns: 0 _id, 1 contact id, 2 number, 3 name, 4 date in ms, 5 type, 6 call count. */
	public Cursor getAllCallLogs() {
		return mDb.query(TABLE_CALL_LOG, new String[] { "_id", "contact_id", "number", "name", "date", "type",
				"call_count" }, null, null, null, null, "date DESC");
	}

	public void close() {
		mHelper.close();
	}
}
