/*
 * Seeds four contacts and a call log with repeated numbers, then checks PickCallActivity. Calls
 * are grouped per number with a count and ordered by the latest call, unsaved numbers show as
 * "Unknown", and the block button is hidden. Tapping a row returns its name and number as the
 * result. contacts() and names() are also used by CLogActivityTest for its T9 filter test on the
 * same data.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call picker, and its T9 contact filter. */
@RunWith(RobolectricTestRunner.class)
public class PickCallActivityTest {

	private PickCallActivity activity;
	private long ann;

	/** Contacts for the T9 filter: Ann, Bob and Dave with numbers, Anna without; returns Ann's id. */
	static long contacts() {
		Device.install();
		long ann = Device.addContact("Ann", "5550001", null);
		Device.addContact("Bob", "5550002", null);
		Device.addContact("Dave", "5550003", null);
		// Anna has no number, so the T9 filter must leave her out even though her name also fits
		// "26".
		Device.addContact("Anna", null, null);
		return ann;
	}

	@Before
	public void callLog() {
		ann = contacts();
		// The times fix the order: 5559999's latest call (4000) comes first, then Ann's (2000),
		// then 5558888 (500). Each repeated number counts twice.
		Device.addCall("5558888", null, 0, 500);
		Device.addCall("5550001", "Ann", ann, 1000);
		Device.addCall("5550001", "Ann", ann, 2000);
		Device.addCall("5559999", null, 0, 3000);
		Device.addCall("5559999", null, 0, 4000);
		activity = Robolectric.buildActivity(PickCallActivity.class).setup().get();
	}

	static String row(View row) {
		return ((TextView) row.findViewById(R.id.ContactName)).getText() + " "
				+ ((TextView) row.findViewById(R.id.ContactInformation)).getText() + " "
				+ ((TextView) row.findViewById(R.id.ContactCallCount)).getText();
	}

	static String names(Cursor cursor) {
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			// Column 2 of the filter cursor holds the name.
			names.append(cursor.getString(2)).append(';');
		}
		return names.toString();
	}

	@Test
	public void listsCallsGroupedNewestFirstAndReturnsTheTappedOne() {
		ListView list = (ListView) activity.findViewById(R.id.ContactListView);
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		assertEquals("Unknown 5559999 (2)", row(list.getChildAt(0)));
		assertEquals("Ann 5550001 (2)", row(list.getChildAt(1)));
		assertEquals("Unknown 5558888 (1)", row(list.getChildAt(2)));
		// The row layout has a block button, which this picker hides.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ButtonBlockContact).getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Ann", result.getStringExtra("name"));
		assertEquals("5550001", result.getStringExtra("number"));
	}

	@Test
	public void t9FilterMatchesNamesOfContactsWithNumber() {
		assertEquals("Ann;Bob;", names(activity.runQuery("26")));
		assertEquals("Ann;Bob;Dave;", names(activity.runQuery("")));
	}
}
