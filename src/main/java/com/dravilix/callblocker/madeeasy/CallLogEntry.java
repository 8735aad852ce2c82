package com.dravilix.callblocker.madeeasy;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * One call of the device's call log. callCount counts the calls that a list groups under it.
 */
public class CallLogEntry {

	public String contactId;
	public String cachedName;
	public String number;
	public long date;
	public int type;
	public int callCount = 1;

	/** Reads the cursor's current row of a CallLog.Calls query. */
	public static CallLogEntry fromCursor(Cursor cursor) {
		CallLogEntry entry = new CallLogEntry();
		entry.cachedName = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
		entry.number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
		entry.date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		entry.type = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		// A row tied to a contact caches the contact's lookup URI, which ends with the contact id.
		String lookupUri = cursor.getString(cursor.getColumnIndex(Calls.CACHED_LOOKUP_URI));
		if (lookupUri != null) {
			entry.contactId = Uri.parse(lookupUri).getLastPathSegment();
		}
		return entry;
	}

}
