/*
 * Drives the main screen under Robolectric: it checks there are two tabs, waits for the home tab's
 * bloom grid and top banner to be filled asynchronously, then switches to the second tab and
 * checks the personal centre as a logged-out visitor sees it.
 */
package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtara.bloomchina.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheHomeTabFilledFromTheServerAndSwitchesToThePersonalCentre() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(2, tabHost.getTabWidget().getTabCount());

		GridView grid = (GridView) activity.findViewById(R.id.grid_homepage_blooms);
		ViewPager banner = (ViewPager) activity.findViewById(R.id.viewpager_top);
		// The grid and banner fill asynchronously, so counts read straight after setup would see
		// empty views; the test polls until both have loaded.
		waitFor(() -> grid.getCount() == 4 && banner.getAdapter() != null);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals(3, ((android.widget.LinearLayout) activity.findViewById(R.id.ll_container)).getChildCount());

		// Tab index 1 is the personal centre. Its phone label is awaited, not looked up at once,
		// because its views may appear only after the switch.
		tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> activity.findViewById(R.id.txt_user_phone) != null);
		assertEquals("您还没有登录", ((TextView) activity.findViewById(R.id.txt_user_phone)).getText().toString());
		assertNotNull(activity.findViewById(R.id.txt_my_orders));
	}
}
