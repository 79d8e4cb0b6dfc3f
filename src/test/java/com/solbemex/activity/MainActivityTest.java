/*
 * Checks under Robolectric, with no test server, that MainActivity builds a two-tab pager titled
 * News and Magazines. The pages hold a NewsActivity and a MagazineActivity fragment, found by the
 * tags FragmentPagerAdapter gives pages 0 and 1, and the action bar shows the long app name.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.solbemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithBothTabsWithoutServer() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(2, activity.getViewPager().getAdapter().getCount());
		assertEquals("News", activity.getViewPager().getAdapter().getPageTitle(0));
		assertEquals("Magazines", activity.getViewPager().getAdapter().getPageTitle(1));
		Fragment news = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0");
		Fragment magazines = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1");
		assertTrue(news instanceof NewsActivity);
		assertTrue(magazines instanceof MagazineActivity);
		assertEquals(activity.getString(R.string.long_app_name), activity.getSupportActionBar().getTitle());
	}
}
