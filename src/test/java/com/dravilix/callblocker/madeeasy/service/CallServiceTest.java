/*
 * Starts CallService with a caller's name and number, then drives the overlay it adds to the
 * window manager. Tapping the icon swaps in a yes/no prompt. Yes ends the call and adds a
 * block-list entry, no brings the icon back, and close removes the overlay. shown() asserts that
 * at most one view is attached and returns it, and blockList() reads the stored entries back as
 * name/key pairs. Destroying the service must remove whatever is shown without ending the call.
 */
package com.dravilix.callblocker.madeeasy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.TelephonyRunner;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.TelephonyStandIn;

/** The overlay over the ringing screen. */
@RunWith(TelephonyRunner.class)
public class CallServiceTest {

	private TelephonyStandIn telephony = new TelephonyStandIn();
	private ServiceController<CallService> controller;

	@Before
	public void phone() {
		Device.install();
		TelephonyManager.setupITelephonyForTest(telephony);
	}

	@After
	public void noPhone() {
		TelephonyManager.setupITelephonyForTest(null);
	}

	private void start(String name, String number) {
		// Runs create, then startCommand with flags 0 and start id 1, as the system would after
		// startService with these extras.
		controller = Robolectric.buildService(CallService.class,
				new Intent().putExtra("name", name).putExtra("number", number)).create().startCommand(0, 1);
	}

	/** The one overlay view shown, or null. */
	private View shown() {
		ShadowWindowManagerImpl windows = Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// Fails when two views are attached at once, for example the icon and the prompt.
		assertTrue(windows.getViews().size() <= 1);
		return windows.getViews().isEmpty() ? null : windows.getViews().get(0);
	}

	private String blockList() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		Cursor cursor = db.getAll();
		StringBuilder entries = new StringBuilder();
		while (cursor.moveToNext()) {
			// Column 2 is the name or number and column 1 the key that deleteContact takes, so a
			// contact reads as Ann/<id> and a number entry as 5559999/5559999.
			entries.append(cursor.getString(2)).append('/').append(cursor.getString(1)).append(';');
		}
		db.close();
		return entries.toString();
	}

	@Test
	public void yesEndsCallAndBlocksTheContact() {
		long ann = Device.addContact("Ann", "5550001", null);
		start("Ann", "5550001");
		// The icon's click replaces the attached view with the prompt, so shown() is called again
		// to find the yes button.
		shown().findViewById(R.id.imageview_recording).performClick();
		shown().findViewById(R.id.button_yes).performClick();
		assertEquals(1, telephony.endedCalls);
		assertEquals(null, shown());
		// The key is the id Device.addContact returned, so the service found the contact from its
		// name and number.
		assertEquals("Ann/" + ann + ";", blockList());
	}

	@Test
	public void yesBlocksAnUnknownCallerByNumber() {
		start("5559999", "5559999");
		shown().findViewById(R.id.imageview_recording).performClick();
		shown().findViewById(R.id.button_yes).performClick();
		assertEquals(1, telephony.endedCalls);
		// No contact has this number, so the entry's contact id is empty and its key falls back to
		// the stored number.
		assertEquals("5559999/5559999;", blockList());
	}

	@Test
	public void noBringsTheIconBackAndCloseRemovesIt() {
		start("5559999", "5559999");
		shown().findViewById(R.id.imageview_recording).performClick();
		assertNotNull(shown().findViewById(R.id.button_no));
		shown().findViewById(R.id.button_no).performClick();
		assertNotNull(shown().findViewById(R.id.imageview_recording));
		shown().findViewById(R.id.imageview_close).performClick();
		assertEquals(null, shown());
		assertEquals(0, telephony.endedCalls);
		assertEquals("", blockList());
	}

	@Test
	public void isNotRestartedWithoutItsIntent() {
		// The intent lacks a name, and onStartCommand must still return START_NOT_STICKY, so the
		// system does not restart the service without its intent.
		assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(CallService.class).create().get()
				.onStartCommand(new Intent().putExtra("number", "5559999"), 0, 1));
	}

	@Test
	public void destroyRemovesWhatIsShown() {
		start("5559999", "5559999");
		controller.destroy();
		assertEquals(null, shown());
		// The second round destroys the service while the prompt, not the icon, is attached.
		start("5559999", "5559999");
		shown().findViewById(R.id.imageview_recording).performClick();
		controller.destroy();
		assertEquals(null, shown());
		assertFalse(telephony.endedCalls > 0);
	}
}
