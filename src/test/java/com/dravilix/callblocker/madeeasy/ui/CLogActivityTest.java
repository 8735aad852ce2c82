/*
 * Uses PickCallActivityTest.contacts() plus two calls to drive CLogActivity: one call from Ann,
 * and a newer one from an unsaved number. Tapping a row's block button shows an AlertDialog titled
 * "Block" followed by the name or number. OK stores the entry and Cancel does not, and the dialog
 * must survive recreate() with the same entry. runQuery is checked as the same T9 name filter as
 * in PickCallActivity. launch() feeds IncomingCallReceiver an idle phone state to see whether it
 * starts CLogActivity.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;
import com.dravilix.callblocker.madeeasy.receiver.IncomingCallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call log with block buttons, and its T9 contact filter. */
@RunWith(RobolectricTestRunner.class)
public class CLogActivityTest {

	private long ann;

	@Before
	public void callLog() {
		ann = PickCallActivityTest.contacts();
		Device.addCall("5550001", "Ann", ann, 1000);
		// The unsaved call is newer (2000 against 1000), so it is row 0 and Ann's call is row 1.
		Device.addCall("5559999", null, 0, 2000);
	}

	private AlertDialog block(CLogActivity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.ContactListView);
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(R.id.ButtonBlockContact).performClick();
		// Idling the main looper lets the dialog appear before getLatestAlertDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click runs whatever the click posted to the main thread before the test
		// checks the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blockButtonAsksAndOkStoresCancelDoesNot() {
		CLogActivity activity = Robolectric.buildActivity(CLogActivity.class).setup().get();
		DBAdapter db = new DBAdapter(activity);

		AlertDialog dialog = block(activity, 0);
		assertEquals("Block 5559999", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(db.isTargetNumber("5559999"));

		// A new dialog for the same row, confirmed this time, stores the number.
		press(block(activity, 0), DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.isTargetNumber("5559999"));

		dialog = block(activity, 1);
		assertEquals("Block Ann", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.isTarget("Ann"));
		// Ann's entry comes second, with her contact id in column 1.
		Cursor entries = db.getAll();
		assertEquals(2, entries.getCount());
		entries.moveToPosition(1);
		assertEquals(String.valueOf(ann), entries.getString(1));
		db.close();
	}

	@Test
	public void blockDialogIsRecreatedWithItsEntry() {
		ActivityController<CLogActivity> controller = Robolectric.buildActivity(CLogActivity.class).setup();
		block(controller.get(), 1);
		// recreate() destroys and rebuilds the activity. The dialog shown afterwards must still be
		// for Ann, and OK must still store her.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Block Ann", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		DBAdapter db = new DBAdapter(controller.get());
		assertTrue(db.isTarget("Ann"));
		db.close();
	}

	@Test
	public void t9FilterMatchesNamesOfContactsWithNumber() {
		CLogActivity activity = Robolectric.buildActivity(CLogActivity.class).setup().get();
		// On a phone keypad 2 carries ABC and 6 carries MNO, so "26" fits names such as Ann and
		// Bob. Anna also fits but has no number, and an empty query lists every contact that has
		// one.
		assertEquals("Ann;Bob;", PickCallActivityTest.names(activity.runQuery("26")));
		assertEquals("Ann;Bob;Dave;", PickCallActivityTest.names(activity.runQuery("")));
	}

	private Intent launch() throws InterruptedException {
		IncomingCallReceiver receiver = new IncomingCallReceiver();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		receiver.launchActivity();
		// The test waits half a second before reading the next activity started from the
		// application.
		Thread.sleep(500);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launchActivityStartsCallLogOnlyWithoutCompanionApps() throws InterruptedException {
		Intent started = launch();
		assertEquals(CLogActivity.class.getName(), started.getComponent().getClassName());
		// The started intent carries the receiver's CALL_ACTION_INCOMING value in its "action"
		// extra.
		assertEquals(IncomingCallReceiver.CALL_ACTION_INCOMING, started.getStringExtra("action"));

		// Once a companion package is installed, the same sequence starts nothing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
				new android.content.pm.PackageInfo() {{ packageName = "com.dravilix.calltalk"; }});
		assertEquals(null, launch());
	}
}
