/*
 * Serves a fixed list of fragments to a pager and hands the bloom id to the web content fragment
 * each time the pager asks for it. The page count is the smaller of the given count and the list
 * size.
 */
package com.valtara.bloomchina.widgets.verticalviewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valtara.bloomchina.fragments.BloomDetailWebContentFragment;

import java.util.ArrayList;

/**
 * The bloom detail pages. The web content page is told which bloom to request before its view is
 * made.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {
	private final int pageCount;
	private final ArrayList<Fragment> fragments;
	private final String bloomId;

	public MyPagerAdapter(FragmentManager fm, Context context, int pageCount, ArrayList<Fragment> fragments, String bloomId,
			String introductions) {
		super(fm);
		this.pageCount = pageCount;
		this.fragments = fragments;
		this.bloomId = bloomId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragments.get(position);
		if (fragment instanceof BloomDetailWebContentFragment) {
			((BloomDetailWebContentFragment) fragment).setBloomId(bloomId);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// With a pageCount of 3 and two fragments this gives 2, so getItem is never asked for a
		// position past the list.
		return Math.min(pageCount, fragments.size());
	}
}
