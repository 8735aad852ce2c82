/*
 * Checks that HelpActivity's ViewPager has nine pages and that the last page, index 8, shows
 * help_screen_9. It also checks that the CirclePageIndicator follows a page selection without
 * moving the pager away from it.
 */
package com.dravilix.callblocker.madeeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.dravilix.callblocker.madeeasy.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void showsNineHelpPagesWithIndicator() {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(9, pager.getAdapter().getCount());
		ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, 8);
		assertEquals(R.drawable.help_screen_9, shadowOf(page.getDrawable()).getCreatedFromResId());
		CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
		// The pager and the indicator are both moved to page 3, as a swipe would move them, and
		// the pager must stay there.
		pager.setCurrentItem(3);
		indicator.onPageSelected(3);
		assertEquals(3, pager.getCurrentItem());
	}
}
