/*
 * Backs a ViewPager with one ImageView per drawable resource id in the array, so the page count is
 * the array length. Each page is built and added to the container when the pager asks for it, and
 * removed when the pager destroys it; the view itself serves as the page's key object.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One help image a page.
 */
public class HelpPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final int[] mImages;

	public HelpPagerAdapter(Context context, int[] images) {
		mContext = context;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(mContext);
		image.setImageResource(mImages[position]);
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
