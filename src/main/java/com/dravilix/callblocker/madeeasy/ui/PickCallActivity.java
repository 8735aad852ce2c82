/*
 * Lists the device call log through an asynchronous query and, when a row is tapped, returns that
 * entry's cached name and number to the calling activity, then closes. onCreate attaches an
 * adapter with no cursor and starts the call log query on QueryHandler. The list fills only when
 * onQueryComplete hands the resulting cursor to the adapter. runQuery builds a contact search from
 * typed keypad input, shaped by the T9 and favourite flags. The inner handler can also fetch a
 * contact's numbers and dial the super-primary one.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.callblocker.madeeasy.AsyncContactImageLoader;
import com.dravilix.callblocker.madeeasy.CallLogEntry;
import com.dravilix.callblocker.madeeasy.R;

public class PickCallActivity extends SherlockActivity implements OnItemClickListener, FilterQueryProvider {

	/**
	 * Column positions are noted beside each entry; any code that reads these cursors by index
	 * depends on this order, so new columns belong at the end.
	 */
	public static final String[] PROJECTION = new String[] { Contacts._ID, // 0
			Contacts.LOOKUP_KEY, // 1
			Contacts.DISPLAY_NAME, // 2
			Contacts.CONTACT_STATUS, // 3
			Contacts.TIMES_CONTACTED, // 4
			Contacts.LAST_TIME_CONTACTED, // 5
			Contacts.STARRED// 6
	};
	public ListView contactList;
	/**
	 * Flags read by runQuery to pick the table, pattern and sort order; onCreate sets only some of
	 * them, and the rest keep Java's default of false.
	 */
	private boolean mT9OrderByTimesContacted;
	/**
	 * Cursor last returned by runQuery, kept so the next call can release it from activity
	 * management before replacing it.
	 */
	private Cursor mContactsCursor;
	private CallLogAdapter mCallLogAdapter;
	private AsyncContactImageLoader mAsyncContactImageLoader;
	private QueryHandler mQueryHandler;
	private boolean mDialerEnabled;
	private boolean mT9MatchStartOfNamesOnly;
	private boolean mFavoriteContactsFirst;
	private boolean mT9MatchPhoneNumbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pick_call);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
		mQueryHandler = new QueryHandler(getContentResolver());
		contactList = (ListView) findViewById(R.id.ContactListView);
		mContactsCursor = null;
		mAsyncContactImageLoader = new AsyncContactImageLoader(getApplicationContext(), getResources().getDrawable(
				R.drawable.ic_defaultuser));
		mCallLogAdapter = new CallLogAdapter(getApplicationContext(), mAsyncContactImageLoader, false);
		mDialerEnabled = true;
		mT9MatchStartOfNamesOnly = false;
		mT9OrderByTimesContacted = false;
		prepareListeners();

		// The adapter is attached before the query starts, so onQueryComplete always finds it;
		// rows appear only when that callback supplies the cursor.
		contactList.setAdapter(mCallLogAdapter);
		mQueryHandler.getCallLog();
	}

	private void prepareListeners() {
		contactList.setOnItemClickListener(this);
	}

	public void onPause() {
		// Above API 11 (Honeycomb) the closing animation pair is applied; older releases skip the
		// override.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null entry ends the pick as cancelled; otherwise the caller receives extras "name" and
		// "number" with RESULT_OK.
		CallLogEntry c = mCallLogAdapter.getItem(position);
		if (c != null) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", c.cachedName);
			bundle.putString("number", c.number);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void callNumberAndFinish(CharSequence number) {
		// Null or empty input only shows a toast and leaves the activity open; otherwise the
		// number is URI-encoded into a tel: URI and dialled directly with ACTION_CALL, which needs
		// the CALL_PHONE permission.
		if ((number == null) || (number.length() == 0)) {
			Toast.makeText(this, R.string.contact_has_no_phone_number, Toast.LENGTH_SHORT).show();
		} else {
			Uri u = Uri.parse("tel:" + Uri.encode(number.toString()));
			Intent intent = new Intent(Intent.ACTION_CALL, u);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		// Releases the previous cursor from activity management before a new managedQuery replaces
		// it; on the first call the field is still null.
		stopManagingCursor(mContactsCursor);
		// With no input every contact that has a phone number is listed, starred first when
		// mFavoriteContactsFirst is set, then by name.
		if ((constraint == null) || (constraint.length() == 0)) {
			// zero chars
			mContactsCursor = managedQuery(Contacts.CONTENT_URI, PROJECTION, Contacts.HAS_PHONE_NUMBER + "=1", null,
					(mFavoriteContactsFirst ? Contacts.STARRED + " DESC, " : "") + Contacts.DISPLAY_NAME);
		} else {
			// Each digit indexes this array, since charAt - '0' maps '0'..'9' to 0..9, so the array
			// needs at least ten entries. Each entry is pasted into a GLOB pattern.
			String t9Lookup[] = this.getResources().getStringArray(R.array.t9lookup);
			StringBuilder t9query = new StringBuilder();
			StringBuilder orderclause = new StringBuilder();
			String str_constraint = constraint.toString();
			int length = str_constraint.length();

			// Builds the GLOB pattern one character at a time: digits expand to their lookup
			// entry, '+' stays literal, and any other character becomes a two-letter class because
			// GLOB is case-sensitive, so input "a+" yields "[aA]+".
			for (int i = 0; i < length; i++) {
				char charAt = str_constraint.charAt(i);

				if ((charAt >= '0') && (charAt <= '9')) {
					// 0-9 digits
					t9query.append(t9Lookup[charAt - '0']);
				} else if (charAt == '+') {
					t9query.append(charAt);
				} else {
					// other chars
					t9query.append("[" + Character.toLowerCase(charAt) + Character.toUpperCase(charAt) + "]");
				}
			}

			// Matching phone numbers switches to the Phone data table, where each row is one
			// number, so a contact can appear once per matching number.
			Uri baseuri = mT9MatchPhoneNumbers ? CommonDataKinds.Phone.CONTENT_URI : Contacts.CONTENT_URI;
			// Without the leading "*" the pattern must match from the first character of the name;
			// with it, the typed sequence may start anywhere in the name.
			String leadingWildcard = mT9MatchStartOfNamesOnly ? "" : "*";
			String selection;
			String[] selectionArgs;
			// In number mode a row matches by the name pattern or by a number starting with the
			// raw input, e.g. "55" becomes LIKE "55%"; both values go in as selection arguments,
			// not into the SQL text.
			if (mT9MatchPhoneNumbers) {
				selection = "(display_name GLOB ?) OR (data1 LIKE ?)";
				selectionArgs = new String[] { leadingWildcard + t9query + "*", str_constraint + "%" };
			} else {
				selection = "(has_phone_number = 1) AND display_name GLOB ?";
				selectionArgs = new String[] { leadingWildcard + t9query + "*" };
			}
			// The sort clause is built from optional parts and always ends with the display name:
			// both flags set gives "starred DESC,times_contacted DESC,last_time_contacted DESC,
			// display_name", neither gives just "display_name".
			if (mFavoriteContactsFirst) {
				orderclause.append(Contacts.STARRED);
				orderclause.append(" DESC,");
			}

			if (mT9OrderByTimesContacted) {
				orderclause.append(Contacts.TIMES_CONTACTED);
				orderclause.append(" DESC,");
				orderclause.append(Contacts.LAST_TIME_CONTACTED);
				orderclause.append(" DESC, ");
			}

			orderclause.append(Contacts.DISPLAY_NAME);

			mContactsCursor = managedQuery(baseuri, PROJECTION, selection, selectionArgs, orderclause.toString());
		}

		return mContactsCursor;
	}

	private class QueryHandler extends AsyncQueryHandler {
		/**
		 * Tokens tell onQueryComplete which request a cursor answers; only the call log and
		 * call-contact tokens have a case there.
		 */
		private static final int TOKEN_GET_CALL_LOG = 1;
		private static final int TOKEN_CALL_CONTACT = 2;
		private static final int TOKEN_SHOW_CONTACT_FOR_NUMBER = 3;
		private static final int TOKEN_SHOW_CONTACT_FOR_LOOKUP_KEY = 4;

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			switch (token) {
			case TOKEN_GET_CALL_LOG:
				// Ties the cursor's lifecycle to the activity so it is closed with it, then lets
				// the adapter read rows from it.
				startManagingCursor(c);
				mCallLogAdapter.setCursor(c);
				break;
			case TOKEN_CALL_CONTACT:
				// Starts with the first row's number, then scans forward for a row flagged
				// super-primary. primary holds a column index, not a row, and stays -1 unless the
				// scan stopped on such a row, leaving the cursor there. With rows A (plain) and B
				// (super-primary) the call goes to B; with no flagged row it goes to A.
				if (c.moveToFirst()) {
					String numberToCall = c.getString(c.getColumnIndex(Phone.NUMBER));
					int primary = -1;

					// prefer the super-primary number, else keep the first one
					while (true) {
						if (c.getInt(c.getColumnIndex(Data.IS_SUPER_PRIMARY)) == 1) {
							primary = c.getColumnIndex(Phone.NUMBER);
							break;
						} else {
							if (!c.moveToNext())
								break;
						}
						primary = -1;
					}

					if (primary != -1)
						numberToCall = c.getString(primary);

					c.close();
					Uri u = Uri.parse("tel:" + Uri.encode(numberToCall));
					Intent intent = new Intent(Intent.ACTION_CALL, u);
					startActivity(intent);
					finish();
				}
				break;
			}
		}

		/**
		 * A null projection asks for all call log columns, and the default sort puts the newest
		 * calls first.
		 */
		public void getCallLog() {
			startQuery(TOKEN_GET_CALL_LOG, null, CallLog.Calls.CONTENT_URI, null, null, null,
					android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		/**
		 * Looks up contacts by number through the phone-lookup filter URI, asking only for the
		 * lookup key and passing the number as the cookie.
		 */
		public void showContactForNumber(String number) {
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			startQuery(TOKEN_SHOW_CONTACT_FOR_NUMBER, number, contactUri, new String[] { PhoneLookup.LOOKUP_KEY },
					null, null, null);
		}
	}
}
