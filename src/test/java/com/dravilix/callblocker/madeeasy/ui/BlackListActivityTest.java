/*
 * Fills the block-list database with three entries, then drives BlackListActivity's list and its
 * action mode. Two of the entries are numbers stored with the "Exactly Same" criterion, and one is
 * a saved contact with a photo URI. select() long-clicks rows into activity.mMode's selection.
 * action() finds an action-mode menu item by its title, runs it, and returns whatever activity it
 * started. The tests check row text and icons read from the adapter, refreshing after pause and
 * resume, deleting the selected entries, and the Call and Send SMS intents or the toasts shown
 * when those actions can't run.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The block list. */
@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {

	private ActivityController<BlackListActivity> controller;
	private BlackListActivity activity;
	private ListView list;

	@Before
	public void storeEntries() {
		Device.install();
		long ann = Device.addContact("Ann", "5550001", Device.photo());
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		// Entries are inserted in this order, and the list shows them in the same order, as row(0)
		// and row(1) confirm.
		db.addContact("", "5551234", "", "", "", "0", "Exactly Same");
		// Ann's entry carries her contact id and a contacts photo URI, so her row can load the
		// photo created by Device.photo(). The number entries fall back to the default user icon.
		db.addContact(String.valueOf(ann), "Ann", "key-Ann", "", "content://com.android.contacts/contacts/" + ann
				+ "/photo", "0", null);
		db.addContact("", "5559999", "", "", "", "0", "Exactly Same");
		db.close();
		controller = Robolectric.buildActivity(BlackListActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.listview);
	}

	private String row(int position) {
		// getView with a null convertView builds a fresh row on each call, so rows can be read
		// without laying out the list.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	private ImageView icon(int position) {
		return (ImageView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
	}

	private void select(int... positions) {
		for (int position : positions) {
			// The listener is called directly with a null view and id 0. Distinct entries still
			// get selected and deleted, so the selection here depends only on position.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		}
	}

	/** Clicks the action mode's item with this title. */
	private Intent action(String title) {
		// The action mode's menu is an ActionBarSherlock MenuWrapper. unwrap() gives the native
		// MenuBuilder, whose performItemAction runs the same handler a tap would.
		Menu menu = ((MenuWrapper) activity.mMode.getMenu()).unwrap();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
			}
		}
		// Returns null when the action started nothing, which the refusal tests assert.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void listsEveryEntry() throws Exception {
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("5551234", row(0));
		assertEquals("Ann", row(1));
		// The number entry shows R.drawable.ic_defaultuser. Ann's photo loads asynchronously, so
		// the test waits until Device.isPhoto recognises the drawable.
		assertEquals(R.drawable.ic_defaultuser, shadowOf(icon(0).getDrawable()).getCreatedFromResId());
		final ImageView photo = icon(1);
		Device.waitFor(() -> Device.isPhoto(photo.getDrawable()));
		assertTrue(Device.isPhoto(photo.getDrawable()));
	}

	@Test
	public void menuAddOpensAddScreenAndNewEntryShowsOnReturn() {
		Device.clickOption(activity, "add");
		assertEquals(AddContactActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		DBAdapter db = new DBAdapter(activity);
		db.addContact("", "5557777", "", "", "", "0", "Exactly Same");
		db.close();
		// Pausing and resuming makes the activity requery, so the entry written directly to the
		// database appears as the fourth row, position 3.
		controller.pause().resume();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("5557777", row(3));
	}

	@Test
	public void deleteRemovesOnlySelectedEntries() {
		select(0, 1);
		// The action-mode title counts the selection: two long clicks give "2 selected".
		assertEquals("2 selected", activity.mMode.getTitle());
		action("Delete");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("5559999", row(0));
		// Deleting also ends the action mode and leaves mMode null.
		assertNull(activity.mMode);
	}

	@Test
	public void callDialsTheSelectedNumber() {
		select(0);
		Intent call = action("Call");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
	}

	@Test
	public void callForSavedContactDialsItsProviderNumber() {
		select(1);
		// For a saved contact, the number dialled comes from the contacts provider (5550001), not
		// from the stored name.
		assertEquals("tel:5550001", action("Call").getDataString());
	}

	@Test
	public void callForContactWithoutNumberDialsNothing() {
		DBAdapter db = new DBAdapter(activity);
		// Dave has no phone number in the provider and becomes position 3, so Call starts nothing
		// and only shows a toast.
		db.addContact(String.valueOf(Device.addContact("Dave", null, null)), "Dave", "", "", "", "0", null);
		db.close();
		controller.pause().resume();
		select(3);
		assertNull(action("Call"));
		assertEquals("Call not possible", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendSmsOpensMessageToTheSelectedNumber() {
		select(0);
		Intent sms = action("Send SMS");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:5551234", sms.getDataString());
	}

	@Test
	public void callOrSmsWithTwoSelectedShowsToast() {
		// With two entries selected, both Call and Send SMS refuse. The selection is made again
		// before the SMS check.
		select(0, 2);
		assertNull(action("Call"));
		assertEquals("Unable to call either too many contact selected or nothing selected",
				ShadowToast.getTextOfLatestToast());
		select(0, 2);
		assertNull(action("Send SMS"));
		assertEquals("Unable to send sms too many contact selected or nothing selected!",
				ShadowToast.getTextOfLatestToast());
	}
}
