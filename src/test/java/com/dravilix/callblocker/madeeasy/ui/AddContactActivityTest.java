/*
 * Drives AddContactActivity in Robolectric and checks what it writes to the block-list database
 * through DBAdapter. It covers a typed number with a chosen match criterion, a number passed in an
 * ACTION_BLOCK_CONTACT intent extra, and entries picked by running ListContactActivity or
 * PickCallActivity and handing their result back. Each test opens its own DBAdapter after
 * Device.install() and closes it afterwards. entries() flattens the stored rows into one string,
 * so a single assertEquals checks both content and order. Every test ends by checking
 * isFinishing(), which is false only when the call pick is cancelled.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Adding an entry, typed, from an intent, or picked from the contacts or the call log. */
@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

	private DBAdapter db;

	@Before
	public void open() {
		Device.install();
		db = new DBAdapter(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		// Closing the adapter after each test releases its database connection before the next
		// test opens a new one.
		db.close();
	}

	/** Names (column 2) and keys (column 1) of the stored entries. */
	private String entries() {
		StringBuilder names = new StringBuilder();
		Cursor cursor = db.getAll();
		while (cursor.moveToNext()) {
			// Each row becomes "name/key;", so a typed 555 stored in both columns reads
			// "555/555;", and an empty table gives "".
			names.append(cursor.getString(2)).append('/').append(cursor.getString(1)).append(';');
		}
		cursor.close();
		return names.toString();
	}

	private AddContactActivity start(Intent intent) {
		// setup() runs the activity through create, start, resume and making it visible, so its
		// views and options menu exist before the test touches them.
		return Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
	}

	@Test
	public void typedNumberIsStoredWithChosenCriterion() {
		AddContactActivity activity = start(null);
		((EditText) activity.findViewById(R.id.editTextPhoneNumber)).setText("555");
		((Spinner) activity.findViewById(R.id.spinner_match)).setSelection(1);
		Device.clickOption(activity, "DONE");
		assertEquals("555/555;", entries());
		// A stored "555" matching "5551234" shows that the criterion at spinner position 1 matches
		// more than the exact number, while the stored key stays the typed 555.
		assertTrue(db.isTargetNumber("5551234"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyNumberStoresNothingAndCloses() {
		AddContactActivity activity = start(null);
		// DONE with the number field left empty still finishes the activity but adds no row.
		Device.clickOption(activity, "DONE");
		assertEquals("", entries());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void blockContactActionStoresItsNumber() {
		// The activity takes the number from the "number" extra of this action, so DONE alone
		// stores it.
		AddContactActivity activity = start(new Intent("com.dravilix.call.blocker.ACTION_BLOCK_CONTACT")
				.putExtra("number", "5554321"));
		Device.clickOption(activity, "DONE");
		assertEquals("5554321/5554321;", entries());
		assertTrue(db.isTargetNumber("5554321"));
		assertTrue(activity.isFinishing());
	}

	/** Clicks the button, runs the picker it starts, taps the picker's first row and hands back its result. */
	private void pick(AddContactActivity activity, int button, Class<? extends Activity> picker) {
		activity.findViewById(button).performClick();
		// The intent the button launched is used both to build the picker and as the request
		// passed back in receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(picker.getName(), request.intent.getComponent().getClassName());
		Activity pickerActivity = Robolectric.buildActivity(picker, request.intent).setup().get();
		// PickCallActivity puts its rows in a ListView with id ContactListView, while
		// ListContactActivity uses the standard android.R.id.list.
		ListView list = (ListView) pickerActivity.findViewById(
				picker == PickCallActivity.class ? R.id.ContactListView : android.R.id.list);
		// populateItems lays out the adapter's rows, so getChildAt(0) returns a real view to
		// click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The picker's result code and intent are delivered unchanged to the activity's
		// onActivityResult, as the framework would deliver them.
		shadowOf(activity).receiveResult(request.intent, shadowOf(pickerActivity).getResultCode(),
				shadowOf(pickerActivity).getResultIntent());
	}

	@Test
	public void pickedContactIsStored() {
		long id = Device.addContact("Ann", "5550001", null);
		AddContactActivity activity = start(null);
		pick(activity, R.id.addContactButtonPickContact, ListContactActivity.class);
		// A picked contact is stored under its name, with the contact id as key, e.g. "Ann/<id>;",
		// and it is matched by name through isTarget.
		assertEquals("Ann/" + id + ";", entries());
		assertTrue(db.isTarget("Ann"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickedCallIsStoredByNameOrNumber() {
		long id = Device.addContact("Ann", "5550001", null);
		Device.addCall("5550001", "Ann", id, 1000);
		AddContactActivity activity = start(null);
		// A call from a saved contact is stored the same way as a picked contact: the name plus
		// the contact id.
		pick(activity, R.id.addContactButtonPickCall, PickCallActivity.class);
		assertEquals("Ann/" + id + ";", entries());
		assertTrue(activity.isFinishing());

		// This call has no cached name, contact id 0 and the later time 2000, so it becomes the
		// first log row. It is stored by number in both columns and appended after Ann's entry.
		Device.addCall("5559999", null, 0, 2000);
		activity = start(null);
		pick(activity, R.id.addContactButtonPickCall, PickCallActivity.class);
		assertEquals("Ann/" + id + ";5559999/5559999;", entries());
		assertTrue(db.isTargetNumber("5559999"));
	}

	@Test
	public void cancelledCallPickShowsToastAndStaysOpen() {
		AddContactActivity activity = start(null);
		activity.findViewById(R.id.addContactButtonPickCall).performClick();
		// A RESULT_CANCELED with no data must show the toast, keep the activity open and store
		// nothing.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("Unable to pick call try other options!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("", entries());
	}
}
