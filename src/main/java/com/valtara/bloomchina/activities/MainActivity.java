/*
 * Builds a two-tab bottom bar over a FragmentTabHost. For each index it inflates one tab view with
 * its icon and caption, adds a tab tagged with the caption, and binds the tab to a fragment class
 * that the host creates in realtabcontent when the tab is selected.
 */
package com.valtara.bloomchina.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.fragments.HomePageFragment;
import com.valtara.bloomchina.fragments.PersonalCenterFragment;

/**
 * The start screen: two tabs at the bottom, 首页 (the blooms) and 我的 (the personal centre).
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The three arrays are read by the same index, so they must keep the same length and order;
	 * TAB_TEXTS sets the count and also gives each tab its tag.
	 */
	private static final String[] TAB_TEXTS = {"首页", "我的"};
	private static final int[] TAB_IMAGES = {R.drawable.main_tab_item_home, R.drawable.main_tab_item_user};
	private static final Class<?>[] TAB_FRAGMENTS = {HomePageFragment.class, PersonalCenterFragment.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before any addTab; realtabcontent is the container that receives the
		// selected tab's fragment.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < TAB_TEXTS.length; i++) {
			View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
			((ImageView) tabView.findViewById(R.id.imageview)).setImageResource(TAB_IMAGES[i]);
			((TextView) tabView.findViewById(R.id.textview)).setText(TAB_TEXTS[i]);
			// The null argument means the fragment is created with no arguments Bundle.
			tabHost.addTab(tabHost.newTabSpec(TAB_TEXTS[i]).setIndicator(tabView), TAB_FRAGMENTS[i], null);
			// The widget's child at i exists only once addTab has run, so the background is set
			// inside the loop, after the tab is added.
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.main_tab_item_bg);
		}
	}
}
