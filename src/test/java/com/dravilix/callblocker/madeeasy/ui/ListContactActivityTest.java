/*
 * Checks ListContactActivity as a contact picker that lists only contacts with a phone number.
 * Tapping a contact finishes with RESULT_OK and a result intent holding its id, name, lookup key,
 * contact URI and photo URI under the extra keys shown. With an ACTION_SEARCH intent, the list
 * narrows to names matching the query, and the title quotes the query.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact picker. */
@RunWith(RobolectricTestRunner.class)
public class ListContactActivityTest {

	private long bob;

	@Before
	public void contacts() {
		Device.install();
		Device.addContact("Ann Lee", "5550001", null);
		bob = Device.addContact("Bob Ray", "5550002", Device.photo());
		// This contact has no number, so it must not be listed and only two rows appear.
		Device.addContact("No Phone", null, null);
	}

	private ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// populateItems lays out the rows so getChildAt can return them for reading and clicking.
		shadowOf(list).populateItems();
		return list;
	}

	private String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void listsContactsWithNumberAndReturnsTheTappedOne() {
		ListContactActivity activity = Robolectric.buildActivity(ListContactActivity.class).setup().get();
		ListView list = list(activity);
		assertEquals(2, list.getCount());
		assertEquals("Ann Lee", row(list, 0));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(String.valueOf(bob), result.getStringExtra("contactId"));
		assertEquals("Bob Ray", result.getStringExtra("ContactName"));
		// The lookup key comes back under the "lokkupkey" extra.
		assertEquals("key-Bob Ray", result.getStringExtra("lokkupkey"));
		assertEquals("content://com.android.contacts/contacts/" + bob, result.getStringExtra("contactUri"));
		assertEquals("content://com.android.contacts/contacts/" + bob + "/photo", result.getStringExtra("PhotoUri"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchListsOnlyMatchingContacts() {
		ListContactActivity activity = Robolectric.buildActivity(ListContactActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ra")).setup().get();
		ListView list = list(activity);
		assertEquals(1, list.getCount());
		assertEquals("Bob Ray", row(list, 0));
		assertEquals("Contacts matching \"ra\"", activity.getTitle().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Bob Ray", shadowOf(activity).getResultIntent().getStringExtra("ContactName"));
	}
}
