/*
 * Checks the running platform's API level; both methods hold from level 11, Honeycomb, upward.
 */
package com.dravilix.callblocker.madeeasy;

import android.os.Build;

public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean aboveGingerbread() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	}
}
