package com.dravilix.callblocker.madeeasy;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import standin.DeviceProvidersStandIn;

/** The device's contacts and call log, held by the stand-in providers. */
public class Device {

	public static void install() {
		Robolectric.setupContentProvider(DeviceProvidersStandIn.class, "com.android.contacts");
		Robolectric.setupContentProvider(DeviceProvidersStandIn.class, "call_log");
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a contact with a phone number, if given, and, if given, a photo; returns its id. */
	public static long addContact(String name, String number, byte[] photo) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		contact.put(Contacts.LOOKUP_KEY, "key-" + name);
		contact.put("photo", photo);
		long id = ContentUris.parseId(resolver().insert(Contacts.CONTENT_URI, contact));
		if (number != null) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, number);
			resolver().insert(Phone.CONTENT_URI, phone);
		}
		return id;
	}

	/** A small PNG image. */
	public static byte[] photo() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Clicks the options menu item with this title, as the action bar does. */
	public static void clickOption(Activity activity, String title) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	/** True for a drawable made from photo(). */
	public static boolean isPhoto(Drawable drawable) {
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 4;
	}

	/** Runs the main looper until the condition holds, while background loads finish. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Adds a call; a call from a contact names the contact and its lookup URI. */
	public static void addCall(String number, String name, long contactId, long date) {
		ContentValues call = new ContentValues();
		call.put(Calls.NUMBER, number);
		call.put(Calls.CACHED_NAME, name);
		call.put(Calls.DATE, date);
		call.put(Calls.TYPE, Calls.INCOMING_TYPE);
		if (name != null) {
			call.put(Calls.CACHED_LOOKUP_URI, Contacts.getLookupUri(contactId, "key-" + name).toString());
		}
		resolver().insert(Calls.CONTENT_URI, call);
	}
}
