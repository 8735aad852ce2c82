/*
 * Drives the settings list by row position under Robolectric. Rows 0 to 3 must write their switch
 * keys to the default shared preferences. Row 4 must start a share chooser and row 5 a store view,
 * both carrying PreferencesActivity.MARKET_LINK.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dravilix.callblocker.madeeasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	@Test
	public void switchesAreStoredAndShareAndRateOpenStoreLink() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ListView list = activity.getListView();
		String[] keys = { "enable", "enable_notification", "enable_unknown_block", "enable_pin" };
		for (int i = 0; i < keys.length; i++) {
			list.performItemClick(null, i, 0);
			// The fallback given to getBoolean is the opposite of the expected value, so the check
			// passes only if the click wrote the key. For example, row 0 expects false with
			// fallback true, and row 2 expects true with fallback false.
			assertEquals(i >= 2, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(keys[i], i < 2));
		}

		list.performItemClick(null, 4, 0);
		// Each getNextStartedActivity call takes the next intent in start order: this one is row
		// 4's chooser, and the later call gets row 5's intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_text) + " " + PreferencesActivity.MARKET_LINK,
				share.getStringExtra(Intent.EXTRA_TEXT));

		list.performItemClick(null, 5, 0);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(PreferencesActivity.MARKET_LINK, rate.getDataString());
	}
}
