package com.valtara.bloomchina.widgets.swipemenulistview;

/**
 * Fills the menu that a row of a SwipeMenuListView shows when swiped open.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
