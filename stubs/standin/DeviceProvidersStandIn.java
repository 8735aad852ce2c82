/*
 * Stand-in for the device's contacts provider (authority com.android.contacts) and call log
 * provider (authority call_log), for hosts that have neither (Robolectric). Register it under
 * each authority with Robolectric.setupContentProvider; each registration keeps its own
 * in-memory SQLite database, filled through insert():
 *   contacts      display_name, lookup, photo (image bytes), starred, times_contacted, ...
 *   data/phones   contact_id, data1 (the number), is_super_primary
 *   calls         number, name, date, type, duration, lookup_uri
 * Queries take the caller's projection, selection and sort order over the URIs the app reads:
 * contacts, contacts/filter/<text>, phone_lookup/<number>, data/phones and calls;
 * contacts/<id>/photo opens the contact's photo as a file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DeviceProvidersStandIn extends ContentProvider {

	private static final String CONTACTS = "(SELECT c.*, EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id)"
			+ " AS has_phone_number, CASE WHEN c.photo IS NULL THEN NULL ELSE"
			+ " 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_thumb_uri FROM contacts c)";
	private static final String PHONES = "(SELECT p.*, c.display_name, c.lookup, c.photo_thumb_uri FROM phones p"
			+ " JOIN " + CONTACTS + " c ON c._id = p.contact_id)";
	private static final String PHONE_LOOKUP = "(SELECT c.*, p.data1 AS number FROM " + CONTACTS
			+ " c JOIN phones p ON p.contact_id = c._id)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
						+ " photo BLOB, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
						+ " last_time_contacted INTEGER DEFAULT 0, contact_status TEXT)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT,"
						+ " is_super_primary INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER,"
						+ " type INTEGER, duration INTEGER DEFAULT 0, lookup_uri TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (uri.getPathSegments().get(0)) {
		case "calls":
			return "calls";
		case "data":
			return "phones";
		default:
			return "contacts";
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String from = CONTACTS;
		String[] own = {};
		String where = null;
		if (path.get(0).equals("calls")) {
			from = "calls";
		} else if (path.get(0).equals("data")) {
			from = PHONES;
		} else if (path.get(0).equals("phone_lookup")) {
			from = PHONE_LOOKUP;
			where = "number = ?";
			own = new String[] { path.get(1) };
		} else if (path.size() > 2 && path.get(1).equals("filter")) {
			// a name matches when one of its words starts with the text
			where = "(display_name LIKE ? OR display_name LIKE ?)";
			own = new String[] { path.get(2) + "%", "% " + path.get(2) + "%" };
		}
		if (selection != null) {
			where = where == null ? selection : where + " AND (" + selection + ")";
		}
		String[] args = own;
		if (selectionArgs != null) {
			args = new String[own.length + selectionArgs.length];
			System.arraycopy(own, 0, args, 0, own.length);
			System.arraycopy(selectionArgs, 0, args, own.length, selectionArgs.length);
		}
		return mHelper.getReadableDatabase().query(from, projection, where, args, null, null, sortOrder);
	}

	/** contacts/<id>/photo: the contact's photo bytes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = mHelper.getReadableDatabase().query("contacts", new String[] { "photo" }, "_id = ?",
				new String[] { uri.getPathSegments().get(1) }, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(c.getBlob(0));
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
