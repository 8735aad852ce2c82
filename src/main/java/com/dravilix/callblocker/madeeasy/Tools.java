package com.dravilix.callblocker.madeeasy;

import android.text.format.DateUtils;

public class Tools {

	/** How long ago the time in milliseconds was, such as "5 minutes ago". */
	public static String getDeltaTime(long millis) {
		return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
				.toString();
	}
}
