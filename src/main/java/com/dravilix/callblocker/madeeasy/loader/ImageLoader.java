package com.dravilix.callblocker.madeeasy.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Sets images on ImageViews: the loading image at once, then the bitmap that processBitmap makes
 * from the data on a background thread. A view that has been given other data meanwhile keeps it.
 */
public abstract class ImageLoader {

	private final int mImageSize;
	private int mLoadingImage;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** fadeIn is kept for callers; bitmaps are set without a fade. */
	public ImageLoader(Context context, int imageSize, boolean fadeIn) {
		mImageSize = imageSize;
	}

	/** Makes the bitmap for the data, or null; runs on a background thread. */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void loadImage(final Object data, final ImageView imageView) {
		imageView.setImageResource(mLoadingImage);
		imageView.setTag(data);
		if (data == null || data.toString().length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = processBitmap(data);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (data.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}
}
