/*
 * Reacts to phone-state broadcasts by registering a call-state listener that decides, while the
 * phone rings, whether to reject the call. When blocking is enabled, a caller whose looked-up name
 * equals the hidden-caller string is rejected if unknown blocking is on or the number is a stored
 * target. A named caller is rejected if that name is a stored target. A rejected call is hung up
 * with the ringer silenced around it, its call-log row is copied to the database on a background
 * task, and a notification may follow. A call that is not rejected starts CallService to show an
 * overlay, and the listener stops that service and unregisters itself when the line goes idle.
 */
package com.dravilix.callblocker.madeeasy.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.dravilix.callblocker.madeeasy.CallLogEntry;
import com.dravilix.callblocker.madeeasy.ContactsManager;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;
import com.dravilix.callblocker.madeeasy.service.CallService;
import com.dravilix.callblocker.madeeasy.ui.CLogActivity;
import com.dravilix.callblocker.madeeasy.ui.WelcomeActivity;

import java.lang.reflect.Method;

public class IncomingCallReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * Holds the last RINGING or OFFHOOK state seen and starts at 0, which equals CALL_STATE_IDLE;
	 * the IDLE branch stops the overlay only when this holds one of the two active states.
	 */
	private int prev_state;
	/**
	 * Starts as the broadcast's extra and is replaced by the listener's number whenever that is
	 * non-empty; it feeds the lookups, the log copy and the overlay extras.
	 */
	private String phonenumber;
	private ITelephony telephonyService;
	/**
	 * Sent as the action extra to CLogActivity by launchActivity.
	 */
	public static final String CALL_ACTION_INCOMING = "com.km.fullcallerutil.INCOMING";

	private DBAdapter madapter;
	/**
	 * Contact name of the ringing number, set during RINGING and passed as the overlay's name
	 * extra for saved callers.
	 */
	private String mSenderName;
	/**
	 * A fixed id, so each new blocked-call notification replaces the previous one.
	 */
	private static final int NOTIFICATION = 123;
	/**
	 * Static, so it is shared by every receiver instance, and reset to false on each RINGING
	 * state.
	 */
	public static boolean launched = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		// The listener registered below reads the adapter and context fields later, so both must
		// be set before it is registered.
		madapter = new DBAdapter(context);
		this.context = context;
		Log.i("IncomingCallReceiver", bundle.toString());
		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		Log.i("IncomingCallReceiver", "State: " + state);

		// May be null here; the listener's callback supplies the number when it is non-empty.
		phonenumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		CustomPhoneStateListener customPhoneListener = new CustomPhoneStateListener();
		// Each broadcast registers a new listener, and all state handling happens in its callback
		// rather than here. The listener removes itself once the line is idle.
		telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * An inner, non-static class, so its callbacks read and write the enclosing receiver's fields.
	 */
	public class CustomPhoneStateListener extends PhoneStateListener {
		private static final String TAG = "CustomPhoneStateListener";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// An empty callback number keeps the broadcast's number rather than erasing it.
			if (!TextUtils.isEmpty(incomingNumber))
				phonenumber = incomingNumber;
			Log.e(TAG, "**onCallStateChanged ** " + incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				launched = false;
				Log.d(TAG, "CALL_STATE_RINGING");
				prev_state = state;

				// Both switches fall back to boolean resources when the user has never set them.
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				Boolean enablevalue = context.getResources().getBoolean(
						R.bool.default_enable);
				boolean enabled = sp.getBoolean(
						context.getString(R.string.enable), enablevalue);
				Boolean value = context.getResources().getBoolean(
						R.bool.default_notification);
				boolean notification = sp.getBoolean(
						context.getString(R.string.enable_notification), value);

				if (enabled) {
					// The result is compared with the hidden-caller string, so a hidden caller is
					// routed to the number-based checks and every other caller to the name check.
					mSenderName = ContactsManager.getContactName(context,
							phonenumber);

					// hidden
					if (mSenderName
							.equalsIgnoreCase(context
									.getString(R.string.chat_call_hidden))) {
						// Unknown blocking defaults to off, unlike the other two switches.
						boolean unknownEnabled = sp
								.getBoolean(
										context.getString(R.string.enable_unknown_block),
										false);

						if (unknownEnabled) {
							Log.v("hi", "unknownEnabled");
							// The ringer is silenced before the hang-up and set back afterwards;
							// the restore always sets normal mode, not the mode that was active
							// before.
							setMute(true);
							endCall();
							setMute(false);

							// The log copy runs on a background task because getCallLog sleeps
							// before it queries.
							new StoreCallLogs().execute();
							if (notification) {
								showNotification();
							}

						} else if (madapter.isTargetNumber(phonenumber)) {
							Log.v("hi", "isTargetNumber " + phonenumber + " ");
							setMute(true);
							endCall();
							setMute(false);

							new StoreCallLogs().execute();
							if (notification) {
								showNotification();
							}

						} else {
							// A hidden caller that is not blocked is labelled unknown, and the
							// "Unknown" overlay receives the number as both its name and its
							// number.
							mSenderName = context.getString(R.string.unknown);
							showNumberBlockerIcon("Unknown");
						}

					} else {
						// Named callers are matched by their stored name, not their number.
						if (madapter.isTarget(mSenderName)) {
							Log.v("hi", "saved isTarget");
							setMute(true);
							endCall();
							setMute(false);

							new StoreCallLogs().execute();
							if (notification) {
								showNotification();
							}
						} else {
							// Repeats the lookup so that mSenderName holds the contact name sent
							// to the overlay.
							mSenderName = ContactsManager.getContactName(
									context, phonenumber);
							showNumberBlockerIcon("Saved");
						}
					}

				}// if enable

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(TAG, "CALL_STATE_OFFHOOK");
				// Recording OFFHOOK lets the following IDLE stop the overlay service after an
				// answered call.
				prev_state = state;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// The call is over, so this listener stops listening; the next call's broadcast
				// registers a new one. The overlay service is stopped only after RINGING or OFFHOOK.
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this,
						PhoneStateListener.LISTEN_NONE);
				// An IDLE with no RINGING or OFFHOOK before it, such as a first callback while the
				// phone is already idle, only unregisters.
				if ((prev_state == TelephonyManager.CALL_STATE_OFFHOOK)
						|| (prev_state == TelephonyManager.CALL_STATE_RINGING)) {
					prev_state = state;
					// A blocked call never started the overlay, so the check skips stopping a
					// service that is not running.
					if (isServiceRunning()) {
						Boolean stopped = context
								.stopService(new Intent(context,
										CallService.class));
						Log.i("flow",
								"stopService for RecordService returned "
										+ stopped);
					}
					Log.d(TAG, "Missed Call from:" + phonenumber);

				}
				break;
			}

		}

	}// class

	/**
	 * Runs getCallLog off the main thread and ignores its result; it reads the receiver's
	 * phonenumber when it runs, not when it was created.
	 */
	private class StoreCallLogs extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			getCallLog(phonenumber);
			return "Done";
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {

		}

	}
	/**
	 * Reads the notification switch again, so the preference's value at the moment of showing
	 * decides.
	 */
	private void showNotification() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean value = context.getResources().getBoolean(
				R.bool.default_notification);
		boolean showNotification = sp.getBoolean(
				context.getString(R.string.enable_notification), value);
		if (showNotification) {
			NotificationManager mNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence title = context
					.getString(R.string.notification_title);
			int icon = R.drawable.ic_launcher;
			CharSequence text = context.getString(R.string.notification_text);

			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, text, when);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							context,
							0,
							new Intent(context, WelcomeActivity.class),
							0);

			notification.setLatestEventInfo(context, title, text, contentIntent);

			// Auto-cancel removes the notification once it is tapped, and tapping opens
			// WelcomeActivity.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			mNM.notify(NOTIFICATION, notification);

		}
	}

	/**
	 * Starts CLogActivity only when none of three other packages is installed; a lookup that
	 * succeeds clears the flag and skips the remaining checks.
	 */
	public void launchActivity() {

		boolean launch = true;
		try {
			context.getPackageManager().getPackageInfo("com.dravilix.fullcaller", 0);
			launch = false;
		} catch (PackageManager.NameNotFoundException e) {

		}
		if (launch) {
			try {
				context.getPackageManager().getPackageInfo(
						"com.dravilix.calldetailscreen", 0);
				launch = false;
			} catch (PackageManager.NameNotFoundException e) {

			}
		}
		if (launch) {
			try {
				context.getPackageManager().getPackageInfo("com.dravilix.calltalk",
						0);
				launch = false;
			} catch (PackageManager.NameNotFoundException e) {

			}
		}

		if (launch) {
			// The start waits 100 ms on its own thread, and the finally block starts the activity
			// even if the sleep is interrupted; NEW_TASK is needed because a receiver's context is
			// not an activity.
			Thread timer = new Thread() {
				@Override
				public void run() {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						context.startActivity(new Intent()
								.setClass(context, CLogActivity.class)
								.putExtra("action", CALL_ACTION_INCOMING)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

					}
				}
			};
			timer.start();
		}
	}

	/**
	 * Copies the newest call-log row for the number into the database and returns it, or returns
	 * null when no row matches or any step throws.
	 */
	private CallLogEntry getCallLog(String phoneNumber) {
		// fetch the last call log.

		CallLogEntry logentry = null;
		Cursor managedCursor = null;
		try {
			// The 3.5 s pause runs before the query so the just-ended call's entry can already be
			// present; DESC with LIMIT 1 returns at most one row, so the loop body runs once at
			// most.
			Thread.sleep(3500);
			String[] strNumberOne = { phoneNumber };
			managedCursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI,
					null, // all columns
					android.provider.CallLog.Calls.NUMBER + " = ? ",
					strNumberOne,
					android.provider.CallLog.Calls.DATE + " DESC LIMIT 1"); // Sort
																			// order.

			if (managedCursor.moveToFirst()) {
				do {
					logentry = CallLogEntry.fromCursor(managedCursor);
					madapter.addCallLogContact(logentry);
				} while (managedCursor.moveToNext());
			}
		} catch (Exception ex) {
			// Any failure, including an interrupted sleep or a null cursor, is only logged and
			// leaves the result null.
			Log.v("deleteNumber",
					"Exception, unable to remove # from call log: "
							+ ex.toString());
		} finally {
			// The cursor is closed on every path once the query has returned one.
			if (managedCursor != null)
				managedCursor.close();
		}

		return logentry;
	}

	/**
	 * Passing true sets silent mode and false sets normal mode; the earlier ringer mode is not
	 * kept.
	 */
	private void setMute(boolean b) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (b)
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		else
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	/**
	 * Gets the ITelephony binder by invoking TelephonyManager's private getITelephony through
	 * reflection and asks it to end the call; any failure is printed and the call stays up.
	 */
	public void endCall() {

		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class<?> c;

		try {
			c = Class.forName(telephony.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(telephony);
			telephonyService.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans every running service for one whose class name matches CallService.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (CallService.class.getName().equals(
					service.service.getClassName())) {
				Log.e("flow", "MyService. running = true");
				return true;
			}
		}
		Log.e("flow", "MyService. running = false");
		return false;
	}

	/**
	 * Starts the overlay only if it is not already running, so a second ringing call keeps the
	 * first overlay's extras; any type other than Saved or Unknown starts it with no name or
	 * number extras.
	 */
	private void showNumberBlockerIcon(String contactType) {

		if (!isServiceRunning()) {

			Intent callIntent = new Intent(context, CallService.class);
			if (contactType.equalsIgnoreCase("Saved")) {
				callIntent.putExtra("name", mSenderName);
				callIntent.putExtra("number", phonenumber);
			} else if (contactType.equalsIgnoreCase("Unknown")) {
				callIntent.putExtra("name", phonenumber);
				callIntent.putExtra("number", phonenumber);
			}

			ComponentName name = context.startService(callIntent);

			// startService returns null when the service cannot be found.
			if (name == null) {
				Log.e("flow",
						"startService for RecordService returned null ComponentName");
			} else {
				Log.i("flow", "startService returned " + name.flattenToString());
			}

		}

	}

}// main class
