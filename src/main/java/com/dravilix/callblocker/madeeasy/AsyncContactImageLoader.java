package com.dravilix.callblocker.madeeasy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads contact photos by phone number off the main thread and keeps the ones already loaded.
 */
public class AsyncContactImageLoader {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String phoneNumber);
	}

	private final Context mContext;
	private final Drawable mDefaultImage;
	private final Map<String, Drawable> mLoaded = new HashMap<String, Drawable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AsyncContactImageLoader(Context context, Drawable defaultImage) {
		mContext = context;
		mDefaultImage = defaultImage;
	}

	/**
	 * Returns the photo already loaded for the number, else the default image, and then loads the
	 * contact's photo in the background; imageLoaded gets it on the main thread.
	 */
	public Drawable loadDrawableForNumber(final String number, final ImageCallback callback) {
		Drawable loaded = mLoaded.get(number);
		if (loaded != null || TextUtils.isEmpty(number)) {
			return loaded != null ? loaded : mDefaultImage;
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable photo = loadPhoto(number);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoaded.put(number, photo);
						callback.imageLoaded(photo, number);
					}
				});
			}
		}.start();
		return mDefaultImage;
	}

	private Drawable loadPhoto(String number) {
		String photoUri = ContactsManager.getContactNameThumbId(mContext, number)[2];
		if (photoUri != null) {
			try {
				InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(photoUri));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					return new BitmapDrawable(mContext.getResources(), bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mDefaultImage;
	}
}
