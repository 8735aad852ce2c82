/*
 * Stand-in for the ad SDK's entry point (com.dexati.adclient). It shows no ad: initialize does
 * nothing, and endAd stays false, so no end wall is due when the app closes.
 */
package com.dexati.adclient;

import android.content.Context;

public class Dexati {

	/** True when the SDK has an end-of-session ad to show. */
	public static boolean endAd = false;

	public static void initialize(Context context) {
	}
}
