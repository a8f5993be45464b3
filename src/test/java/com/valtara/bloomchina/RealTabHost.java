package com.valtara.bloomchina;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run under Robolectric: its own shadow keeps the tab indicators out of the TabWidget, where
 * MainActivity styles them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for TabHost.TabSpec, whose indicator views the real TabHost adds to the TabWidget. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
