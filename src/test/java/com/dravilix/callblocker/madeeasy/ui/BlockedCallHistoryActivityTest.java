/*
 * Writes blocked-call rows through DBAdapter.addCallLogContact and checks how
 * BlockedCallHistoryActivity lists them. Rows appear newest first with a relative time, an unsaved
 * number appears with "UnSaved" in the number column, tapping a row dials its number, and the list
 * requeries on resume. The test also checks that a requery closes the cursor it replaces and shows
 * the empty view when no rows are left. It checks that formatDuration renders seconds as
 * hours:minutes:seconds.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.CallLogEntry;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The blocked-call history, and formatDuration. */
@RunWith(RobolectricTestRunner.class)
public class BlockedCallHistoryActivityTest {

	private static void store(DBAdapter db, String name, String number, long minutesAgo) {
		CallLogEntry entry = new CallLogEntry();
		entry.cachedName = name;
		entry.number = number;
		// Dates are set back from now by whole minutes, so 5 gives a row that reads "5 minutes
		// ago".
		entry.date = System.currentTimeMillis() - minutesAgo * 60000;
		db.addCallLogContact(entry);
	}

	private static String row(View row) {
		return ((TextView) row.findViewById(R.id.txt_name)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.txt_number)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.txt_date)).getText();
	}

	@Test
	public void listsBlockedCallsNewestFirstAndTapDials() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		store(db, "Ann", "5550001", 5);
		store(db, null, "5559999", 2);
		ActivityController<BlockedCallHistoryActivity> controller = Robolectric
				.buildActivity(BlockedCallHistoryActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.listview);
		shadowOf(list).populateItems();
		// A call with no cached name shows its number in the name column and "UnSaved" in the
		// number column.
		assertEquals("5559999 / UnSaved / 2 minutes ago", row(list.getChildAt(0)));
		assertEquals("Ann / 5550001 / 5 minutes ago", row(list.getChildAt(1)));

		// Tapping Ann's row, position 1, dials her stored number with ACTION_CALL.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent call = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550001", call.getDataString());

		store(db, "Bob", "5550002", 1);
		db.close();
		// After resume, the one-minute-old call is first and uses the singular "1 minute ago".
		controller.pause().resume();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Bob / 5550002 / 1 minute ago", row(list.getAdapter().getView(0, null, list)));

		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		Cursor shown = adapter.getCursor();
		// The "blocked_calls" table in "lite.db" is emptied directly, so the next resume finds no
		// rows and must close the cursor it swaps out.
		controller.get().openOrCreateDatabase("lite.db", 0, null).delete("blocked_calls", null, null);
		controller.pause().resume();
		assertTrue(shown.isClosed());
		assertEquals(0, adapter.getCursor().getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
	}

	@Test
	public void formatDurationGivesHoursMinutesSeconds() {
		BlockedCallHistoryActivity activity = Robolectric.buildActivity(BlockedCallHistoryActivity.class).get();
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds. 360000 seconds is 100 hours, so the
		// hours field is not capped at two digits.
		assertEquals("01:02:05", activity.formatDuration(3725));
		assertEquals("100:00:00", activity.formatDuration(360000));
	}
}
