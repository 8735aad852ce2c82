/*
 * Shows the phone's call log in a list and builds contact search queries for a T9-style filter.
 * onCreate creates a CallLogAdapter with an AsyncContactImageLoader and asks the QueryHandler to
 * read CallLog.Calls in the background. onQueryComplete hands the resulting cursor, now managed by
 * the activity, to the adapter. The same handler can pick a contact's preferred number and place a
 * call. runQuery turns typed digits or letters into a GLOB query over the contacts provider,
 * shaped by the T9 and favourites flags held in fields.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.dravilix.callblocker.madeeasy.AsyncContactImageLoader;
import com.dravilix.callblocker.madeeasy.R;

/**
 * Acts as its own list item-click listener and as the FilterQueryProvider whose runQuery builds
 * contact searches.
 */
public class CLogActivity extends FragmentActivity implements OnItemClickListener, FilterQueryProvider {
    public static final String PREFERENCE_SPEED_DIAL_SLOT = "speedDialSlot";

    public static final String PREFERENCE_FAVORITE_CONTACTS_FIRST = "favorite_contacts_first";

    public static final String PREFERENCE_T9_SORT_BY_TIMES_CONTACTED = "t9_sort_by_times_contacted";

    public static final String PREFERENCE_T9_MATCH_PHONE_NUMBERS = "t9_match_phone_numbers";

    public static final String PREFERENCE_T9_MATCH_START_OF_NAMES_ONLY = "t9_match_start_of_names_only";

    public static final String PREFERENCE_SENSOR_ROTATION = "sensor_rotation";

    public static final String PREFERENCE_SHOW_CALL_COUNTER = "show_call_counter";

    public static final String PREFERENCE_VIBRATION_LENGTH = "vibration_length";

    /** Default value for vibration when pressing a key. */
    public static final String DEFAULT_VIBRATION_LENGTH = "25";

    public static final String[] PROJECTION = new String[] {
        Contacts._ID, // 0
        Contacts.LOOKUP_KEY, // 1
        Contacts.DISPLAY_NAME, // 2
        Contacts.CONTACT_STATUS, // 3
        Contacts.TIMES_CONTACTED, // 4
        Contacts.LAST_TIME_CONTACTED, // 5
        Contacts.STARRED // 6
    };

    private QueryHandler mQueryHandler;
    private ListView mList;
    /**
     * Set true in onCreate and read only by the fling listener.
     */
    private boolean mDialerEnabled;

    private Cursor mContactsCursor;

    private GestureDetector mGestureDetector;
    public static final int ACTIVITY_CONTACT_VIEW_DIALOG = 1;
    public static final int ACTIVITY_SELECT_NUMBER_DIALOG = 2;
    public static final int ACTIVITY_SELECT_SPEED_DIAL_SLOT_DIALOG = 3;

    private CallLogAdapter mCallLogAdapter;

    private AsyncContactImageLoader mAsyncContactImageLoader;

    /**
     * Java defaults these to false; onCreate sets two of them explicitly, and runQuery reads all
     * four to shape its selection and sort order.
     */
    private boolean mT9MatchPhoneNumbers;
    private boolean mT9MatchStartOfNamesOnly;
    private boolean mT9OrderByTimesContacted;
    private boolean mFavoriteContactsFirst;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_clog);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        // Created first because the call-log query at the end of onCreate goes through it.
        mQueryHandler = new QueryHandler(this.getContentResolver());
        mList = (ListView) findViewById(R.id.ContactListView);
        mContactsCursor = null;
        mAsyncContactImageLoader = new AsyncContactImageLoader(
                getApplicationContext(), getResources().getDrawable(R.drawable.ic_defaultuser));
        mCallLogAdapter = new CallLogAdapter(CLogActivity.this, mAsyncContactImageLoader, true);

        mDialerEnabled = true;

        mGestureDetector = new GestureDetector(getApplicationContext(), new SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                if (e2.getY() < e1.getY() && mDialerEnabled) {
                    final int w = getResources().getConfiguration().orientation;
                }
                // Always returns false, so this listener never consumes a fling.
                return false;
            }
        });

        mT9MatchStartOfNamesOnly = false;
        mT9OrderByTimesContacted = false;

        prepareListeners();
        mList.setAdapter(mCallLogAdapter);
        // Started last, after the adapter is attached to the list, so the asynchronous result
        // lands in an adapter already on screen.
        mQueryHandler.getCallLog();
    }

    private void prepareListeners() {
        mList.setOnItemClickListener(CLogActivity.this);
    }

    @Override
    public void onPause() {
        // The closing animation is only overridden on SDK versions above Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Runs ContentResolver queries on a background thread and delivers each cursor to
     * onQueryComplete on the thread that created the handler, here the UI thread; the token tells
     * which request a cursor answers.
     */
    private class QueryHandler extends AsyncQueryHandler {
        private static final int TOKEN_GET_CALL_LOG = 1;
        private static final int TOKEN_CALL_CONTACT = 2;
        private static final int TOKEN_SHOW_CONTACT_FOR_NUMBER = 3;
        private static final int TOKEN_SHOW_CONTACT_FOR_LOOKUP_KEY = 4;

        public QueryHandler(final ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            switch (token) {

            case TOKEN_GET_CALL_LOG:
                // Managing the cursor ties its deactivation and closing to the activity lifecycle.
                CLogActivity.this.startManagingCursor(cursor);
                mCallLogAdapter.setCursor(cursor);
                break;

            case TOKEN_CALL_CONTACT:
                // Nothing happens when the contact has no phone rows.
                if (cursor.moveToFirst()) {
                    // Prefer the super-primary number, otherwise the first one
                    String numberToCall = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    // The scan starts at the first row, so the first number is kept unless a
                    // super-primary row is found; e.g. rows A(0), B(1), C(1) call B, and rows
                    // A(0), B(0) call A.
                    do {
                        int type = cursor.getInt(cursor.getColumnIndex(Phone.IS_SUPER_PRIMARY));
                        if (type == 1) {
                            numberToCall = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                            break;
                        }
                    } while (cursor.moveToNext());
                    cursor.close();

                    // ACTION_CALL dials at once and needs the CALL_PHONE permission; finish then
                    // closes this screen.
                    final Uri uri = Uri.parse("tel:" + Uri.encode(numberToCall));
                    final Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    CLogActivity.this.startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
            }
        }

        public void getCallLog() {
            // No projection or selection, so every column of every call entry is returned, in the
            // provider's default sort order.
            this.startQuery(TOKEN_GET_CALL_LOG, null, CallLog.Calls.CONTENT_URI, null, null, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
        }

        public void showContactForNumber(String number) {
            // Encoding keeps characters such as '#' or spaces from breaking the PhoneLookup path
            // segment; the raw number travels as the cookie, and only the lookup key column is
            // requested.
            final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            this.startQuery(TOKEN_SHOW_CONTACT_FOR_NUMBER, number, uri,
                    new String[] {
                        Contacts.LOOKUP_KEY
                    }, null, null, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /** Calls the contact with the phone number that was selected. */
    private void callNumberAndFinish(final CharSequence number) {
        // A null or empty number only shows a toast and keeps the activity open; a real number
        // places the call and finishes.
        if ((number == null) || (number.length() == 0)) {
            Toast.makeText(this, R.string.contact_has_no_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            final Uri uri = Uri.parse("tel:" + Uri.encode(number.toString()));
            final Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public Cursor runQuery(final CharSequence filter) {
        // The previous cursor is released from activity management before it is replaced, so the
        // activity stops requerying a cursor the filter no longer shows.
        stopManagingCursor(mContactsCursor);
        // An empty filter lists every contact with a phone number, sorted by display name, with
        // starred contacts first when mFavoriteContactsFirst is set.
        if (TextUtils.isEmpty(filter)) {
            mContactsCursor = managedQuery(Contacts.CONTENT_URI, PROJECTION,
                    Contacts.HAS_PHONE_NUMBER + "=1", null,
                    (mFavoriteContactsFirst ? "starred DESC, " : "") + Contacts.DISPLAY_NAME);
        } else {
            // Turn the T9 digits into a GLOB character-class expression
            final String[] t9Lookup = this.getResources().getStringArray(R.array.t9lookup);
            final StringBuilder t9SearchExp = new StringBuilder();
            final String filterStr = filter.toString();
            final int length = filterStr.length();

            for (int i = 0; i < length; i++) {
                final char c = filterStr.charAt(i);

                // Digits index the t9lookup string array, which therefore needs entries for '0' to
                // '9'; '+' stays literal, and any other character becomes a case-insensitive
                // class, e.g. 'a' gives "[aA]".
                if ((c >= '0') && (c <= '9')) {
                    t9SearchExp.append(t9Lookup[c - '0']);
                } else if (c == '+') {
                    t9SearchExp.append(c);
                } else {
                    t9SearchExp.append("[" + Character.toLowerCase(c) + Character.toUpperCase(c)
                            + "]");
                }
            }

            final Uri uri = mT9MatchPhoneNumbers ? CommonDataKinds.Phone.CONTENT_URI
                    : Contacts.CONTENT_URI;
            // With the leading '*' the pattern matches anywhere in the name, and without it only
            // at the start; e.g. the filter "ab" yields "*[aA][bB]*" or "[aA][bB]*".
            final String leadingWildcard = mT9MatchStartOfNamesOnly ? "" : "*";
            final String selection = mT9MatchPhoneNumbers ?
                    "(display_name GLOB ?) OR (data1 LIKE ?)"
                    : "(has_phone_number = 1) AND display_name GLOB ?";
            // In phone-number mode a second argument prefix-matches the raw filter against data1
            // with LIKE, e.g. "55" becomes "55%"; both values are bound as arguments, not
            // concatenated into the SQL.
            final String[] selectionArgs = mT9MatchPhoneNumbers ?
                    new String[] {
                            leadingWildcard + t9SearchExp.toString() + "*",
                            filterStr + "%"
                    }
                    : new String[] {
                            leadingWildcard + t9SearchExp.toString() + "*"
                    };

            // Sort keys are added in priority order, with display_name always last; with both
            // flags set the order is "starred DESC,times_contacted DESC,last_time_contacted DESC,
            // display_name".
            final StringBuilder sortOrder = new StringBuilder();

            if (mFavoriteContactsFirst) {
                sortOrder.append(Contacts.STARRED);
                sortOrder.append(" DESC,");
            }
            if (mT9OrderByTimesContacted) {
                sortOrder.append(Contacts.TIMES_CONTACTED);
                sortOrder.append(" DESC,");
                sortOrder.append(Contacts.LAST_TIME_CONTACTED);
                sortOrder.append(" DESC, ");
            }

            sortOrder.append(Contacts.DISPLAY_NAME);
            // managedQuery hands the new cursor to the activity, which is why the next call starts
            // by releasing it with stopManagingCursor.
            mContactsCursor = managedQuery(uri, PROJECTION, selection, selectionArgs,
                    sortOrder.toString());
        }
        return mContactsCursor;
    }

}
