/*
 * Shows a swipeable help tour: each of the nine drawables in HELP_SCREEN becomes one page of a
 * ViewPager, and a page indicator bound to that pager marks the current page. Custom transition
 * animations play on entry and, on API levels above Honeycomb, on pause.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.callblocker.madeeasy.R;
import com.viewpagerindicator.PageIndicator;

public class HelpActivity extends SherlockActivity{

	private PageIndicator mIndicator;
	/**
	 * Passed whole to HelpPagerAdapter in onCreate, so the order here is the order handed to the
	 * pager.
	 */
	public int [] HELP_SCREEN = {R.drawable.help_screen_1,R.drawable.help_screen_2,R.drawable.help_screen_3
		,R.drawable.help_screen_4, R.drawable.help_screen_5,R.drawable.help_screen_6,R.drawable.help_screen_7,
		R.drawable.help_screen_8, R.drawable.help_screen_9}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_screen);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new HelpPagerAdapter(this, HELP_SCREEN);
		mPager.setAdapter(mAdapter);

		mIndicator = (PageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}

	private HelpPagerAdapter mAdapter;
	private ViewPager mPager;

	@Override
	public void onPause(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}


}
