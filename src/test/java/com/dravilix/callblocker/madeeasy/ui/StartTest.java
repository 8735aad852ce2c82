/*
 * Starts WelcomeActivity the way the launcher would and checks that the first activity it starts
 * is MainActivity. Then it creates MainActivity from that same intent.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher, with the PIN setting off, opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainActivity() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent opened = shadowOf(welcome).getNextStartedActivity();
		System.out.println("Started " + welcome.getClass().getSimpleName() + ", which opened "
				+ opened.getComponent().getShortClassName());
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Setting up MainActivity with the intent WelcomeActivity sent runs its create, start and
		// resume steps, so the test also fails if MainActivity throws on that intent.
		Robolectric.buildActivity(MainActivity.class, opened).setup();
	}
}
