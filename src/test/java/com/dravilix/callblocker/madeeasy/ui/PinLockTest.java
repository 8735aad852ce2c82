/*
 * Sets the "enable_pin" preference before each test, then drives WelcomeActivity's keypad through
 * enter(). enter() clicks one digit button per character and then OK. With no stored PIN, the
 * screen asks for a new PIN and then a confirmation, and it stores the PIN through
 * PreferencesManager only when both entries match. With a stored PIN it asks for a login. A
 * correct PIN opens MainActivity and finishes. A wrong, short or mismatched PIN opens nothing and
 * shows a toast or a warning title.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.PreferencesManager;
import com.dravilix.callblocker.madeeasy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock in front of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

	/**
	 * Indexed by digit, so DIGITS[c - '0'] maps '7' to R.id.Button7.
	 */
	private static final int[] DIGITS = { R.id.Button0, R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4,
			R.id.Button5, R.id.Button6, R.id.Button7, R.id.Button8, R.id.Button9 };

	private WelcomeActivity activity;

	@Before
	public void pinSettingOn() {
		// commit() writes synchronously, so the preference is in place before setup() starts the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_pin", true).commit();
	}

	private void start() {
		activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private void enter(String pin) {
		for (char c : pin.toCharArray()) {
			activity.findViewById(DIGITS[c - '0']).performClick();
		}
		activity.findViewById(R.id.ButtonOk).performClick();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
	}

	private String field() {
		return ((TextView) activity.findViewById(R.id.editTextPinNumber)).getText().toString();
	}

	private void assertMainOpened() {
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newPinIsStoredAfterConfirmation() {
		start();
		assertEquals(activity.getString(R.string.text_title_first), title());
		enter("1234");
		assertEquals(activity.getString(R.string.text_enter_confirmpin), title());
		enter("1234");
		// 1234 is stored only after the second, matching entry.
		assertEquals("1234", PreferencesManager.getPin(activity));
		assertMainOpened();
	}

	@Test
	public void differingConfirmationShowsErrorAndStoresNothing() {
		start();
		enter("1234");
		enter("4321");
		// A mismatched confirmation replaces the title with the warning, empties the field and
		// stores no PIN.
		assertEquals(activity.getString(R.string.warning_conform_pin), title());
		assertEquals("", field());
		assertNull(PreferencesManager.getPin(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shortPinShowsLengthWarning() {
		start();
		// Three digits are refused with a toast while four are accepted in the other tests, and
		// the screen stays on the first-entry step.
		enter("123");
		assertEquals(activity.getString(R.string.warning_pin_lenght), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.text_title_first), title());
	}

	@Test
	public void storedPinOpensMain() {
		// A PIN stored beforehand puts the screen in login mode, shown by the text_login title.
		PreferencesManager.setPin(RuntimeEnvironment.getApplication(), "2468");
		start();
		assertEquals(activity.getString(R.string.text_login), title());
		enter("2468");
		assertMainOpened();
	}

	@Test
	public void wrongPinShowsToastAndClearsField() {
		PreferencesManager.setPin(RuntimeEnvironment.getApplication(), "2468");
		start();
		// 2460 differs from the stored 2468 only in the last digit, and that is enough to be
		// refused.
		enter("2460");
		assertEquals(activity.getString(R.string.warning_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertEquals("", field());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backClosesScreen() {
		start();
		// Back finishes the screen without opening MainActivity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
