/*
 * Builds MainActivity before each test and checks the home screen. On first run it switches the
 * blocking and notification preferences on and writes a backup of lite.db under the app's external
 * files directory. Its buttons open the block list, history, preferences and help screens, plus
 * three store links. On back it either just finishes or also starts the ad client's EndWall when
 * the static endAd flag is set. The flag is reset after every test so it does not carry into the
 * next.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.callblocker.madeeasy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void noEndAd() {
		Dexati.endAd = false;
	}

	private Intent click(int id) {
		activity.findViewById(id).performClick();
		// Returns the intent the click started, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstRunSwitchesBlockingAndNotificationsOnWhereTheBlockerReadsThem() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The keys come from R.string.enable and R.string.enable_notification. The default is
		// false, so true can only come from a value written at startup.
		assertTrue(sp.getBoolean(activity.getString(R.string.enable), false));
		assertTrue(sp.getBoolean(activity.getString(R.string.enable_notification), false));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		assertEquals(BlackListActivity.class.getName(), click(R.id.imageView_blocked).getComponent().getClassName());
		assertEquals(BlockedCallHistoryActivity.class.getName(),
				click(R.id.imageView_history).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(),
				click(R.id.imageView_preference).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), click(R.id.imageView_help).getComponent().getClassName());
		Intent store = click(R.id.promotingAppId1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Each promoting button opens its MainActivity link constant with ACTION_VIEW.
		assertEquals(MainActivity.PromotingAppMarketLink1, store.getDataString());
		assertEquals(MainActivity.PromotingAppMarketLink2, click(R.id.promotingAppId2).getDataString());
		assertEquals(MainActivity.PromotingAppMarketLink3, click(R.id.promotingAppId3).getDataString());
	}

	@Test
	public void databaseIsBackedUpInTheAppsOwnStorage() {
		assertTrue(new File(activity.getExternalFilesDir(null), "backup/lite.db").length() > 0);
		// No backup folder may appear at the root of shared external storage; only the
		// app-specific directory is used.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "backup").exists());
	}

	private void pressBack() {
		// Back is sent as a down event and an up event, so it goes through the activity's key
		// handling as a full press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backWithoutEndAdCloses() {
		pressBack();
		assertTrue(activity.isFinishing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backWithEndAdShowsEndWall() {
		Dexati.endAd = true;
		pressBack();
		// With endAd set, back both starts EndWall and finishes.
		assertEquals(EndWall.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
