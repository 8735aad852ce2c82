/*
 * Drives incoming calls through the phone-state broadcast and checks the outcome. A blocked call
 * ends with the ringer restored, and, where the test checks, a stored history row and a
 * notification. A call that is let through starts CallService with the caller's name and number.
 * Before each test a fresh telephony object that counts ended calls is installed, along with
 * contact and call-log providers, a DBAdapter and a vibrating ringer. The vibrating ringer makes a
 * switch back to normal mode visible. AsyncTask work runs on one real background thread, so a test
 * that needs stored history polls with Device.waitFor while the main looper drains.
 */
package com.dravilix.callblocker.madeeasy.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dravilix.callblocker.madeeasy.Device;
import com.dravilix.callblocker.madeeasy.TelephonyRunner;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;
import com.dravilix.callblocker.madeeasy.service.CallService;
import com.dravilix.callblocker.madeeasy.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.TelephonyStandIn;

/** Incoming calls through the receiver, and the blocked-call notification. */
@RunWith(TelephonyRunner.class)
public class IncomingCallReceiverTest {

	private Application app;
	private TelephonyStandIn telephony;
	private DBAdapter db;
	private ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void phone() {
		// Sends AsyncTask background work to this single-thread executor, so it runs on a real
		// thread while the test drives the main looper.
		ShadowPausedAsyncTask.overrideExecutor(background);
		app = RuntimeEnvironment.getApplication();
		Device.install();
		telephony = new TelephonyStandIn();
		TelephonyManager.setupITelephonyForTest(telephony);
		db = new DBAdapter(app);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	@After
	public void noPhone() {
		// Uninstalls this test's telephony object and interrupts the background thread, dropping
		// any load still running.
		TelephonyManager.setupITelephonyForTest(null);
		background.shutdownNow();
		db.close();
	}

	private void set(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** As the platform does: the state changes, then the broadcast goes out. */
	private void ring(String number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Drains the main looper so the receiver, and anything it posts, has run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void hangUp() {
		// Only the state changes and no broadcast is sent, so the change reaches only listeners
		// registered with TelephonyManager.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/**
	 * A blocked call: ended exactly once, the ringer moved from the vibrate mode set in phone()
	 * back to normal, and no overlay service started.
	 */
	private void assertEnded() {
		assertEquals(1, telephony.endedCalls);
		assertEquals(AudioManager.RINGER_MODE_NORMAL,
				((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * A call let through: nothing ended, and the next started service is CallService with the name
	 * and number extras.
	 */
	private void assertOverlay(String name, String number) {
		assertEquals(0, telephony.endedCalls);
		Intent overlay = shadowOf(app).getNextStartedService();
		assertEquals(CallService.class.getName(), overlay.getComponent().getClassName());
		assertEquals(name, overlay.getStringExtra("name"));
		assertEquals(number, overlay.getStringExtra("number"));
	}

	@Test
	public void unknownCallerIsEndedStoredAndNotifiedWhenBlockUnknownIsOn() throws Exception {
		set("enable_unknown_block", true);
		// The device log row carries date 1234, and the stored history row must carry the same
		// date, so history is copied from the call log.
		Device.addCall("5559999", null, 0, 1234);
		ring("5559999");
		assertEnded();
		// History is written in the background, so the test polls until a row exists before
		// reading it.
		Device.waitFor(() -> db.getAllCallLogs().moveToFirst());
		Cursor history = db.getAllCallLogs();
		assertTrue(history.moveToFirst());
		assertEquals("5559999", history.getString(2));
		assertEquals(1234, history.getLong(4));

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// Sending the notification's content intent and draining the looper must start
		// WelcomeActivity.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownCallerOnBlockListIsEnded() {
		// enable_unknown_block is left unset, and otherUnknownCallerGetsOverlayWithNumber shows
		// that unset means off, so the exact-number entry alone ends this call.
		db.addContact("", "5559999", "", "", "", "0", "Exactly Same");
		ring("5559999");
		assertEnded();
		assertEquals(1, notifications());
	}

	@Test
	public void otherUnknownCallerGetsOverlayWithNumber() {
		// 5551111 does not equal 5559999 under Exactly Same, so the caller is let through and the
		// number also fills the name extra.
		db.addContact("", "5551111", "", "", "", "0", "Exactly Same");
		ring("5559999");
		assertOverlay("5559999", "5559999");
	}

	@Test
	public void laterCallIsEndedOnceNotOncePerEarlierBroadcast() {
		db.addContact("", "5559999", "", "", "", "0", "Exactly Same");
		ring("5559999");
		hangUp();
		ring("5559999");
		// Two rings must end exactly two calls, not three: the second ring must not be handled
		// once more on behalf of the first broadcast.
		assertEquals(2, telephony.endedCalls);
	}

	@Test
	public void contactOnBlockListIsEnded() {
		Device.addContact("Ann", "5550001", null);
		// A contact entry holds the contact's name, so this ring is matched by the name looked up
		// for 5550001.
		db.addContact("1", "Ann", "", "", "", "0", null);
		ring("5550001");
		assertEnded();
	}

	@Test
	public void otherContactGetsOverlayWithNameAndNumber() {
		Device.addContact("Bob", "5550002", null);
		// The number entry matches Bob's number exactly, yet the test expects an overlay, so a
		// caller found among contacts is not checked against number entries.
		db.addContact("", "5550002", "", "", "", "0", "Exactly Same");
		ring("5550002");
		assertOverlay("Bob", "5550002");
	}

	@Test
	public void blockingOffDoesNothing() {
		set("enable", false);
		set("enable_unknown_block", true);
		ring("5559999");
		assertEquals(0, telephony.endedCalls);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, notifications());
	}

	@Test
	public void notificationsOffEndsWithoutNotification() {
		set("enable_notification", false);
		set("enable_unknown_block", true);
		ring("5559999");
		assertEnded();
		assertEquals(0, notifications());
	}

	@Test
	public void idleAfterRingingStopsRunningOverlay() {
		ring("5559999");
		assertOverlay("5559999", "5559999");
		// Reports CallService as running, so when the call goes idle the app finds it and stops
		// it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CallService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		hangUp();
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
