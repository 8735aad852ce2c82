package com.dravilix.callblocker.madeeasy;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the PIN that guards the app.
 */
public class PreferencesManager {

	private static final String KEY_PIN = "pin";

	/** The stored PIN, or null while none is stored. */
	public static String getPin(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PIN, null);
	}

	public static void setPin(Context context, String pin) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PIN, pin).commit();
	}
}
