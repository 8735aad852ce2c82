package com.dravilix.callblocker.madeeasy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Looks up the device's contacts by phone number.
 */
public class ContactsManager {

	/** The display name of the contact with this number, else the hidden-caller text. */
	public static String getContactName(Context context, String number) {
		String name = getContactNameThumbId(context, number)[1];
		return name != null ? name : context.getString(R.string.chat_call_hidden);
	}

	/** Contact id, name and photo thumbnail URI of the contact with this number; null where unknown. */
	public static String[] getContactNameThumbId(Context context, String number) {
		String[] info = new String[3];
		if (TextUtils.isEmpty(number)) {
			return info;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				info[0] = cursor.getString(0);
				info[1] = cursor.getString(1);
				info[2] = cursor.getString(2);
			}
			cursor.close();
		}
		return info;
	}

	public static void callContact(Context context, String number) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
	}
}
