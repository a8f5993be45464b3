package com.valtara.bloomchina.widgets.swipemenulistview;

import android.content.Context;

/**
 * One button of a swipe menu: its width in pixels, title, title colour and size (sp), and
 * background (a colour or drawable resource).
 */
public class SwipeMenuItem {
	private int width;
	private String title;
	private int titleColor;
	private int titleSize;
	private int background;

	public SwipeMenuItem(Context context) {
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}
}
