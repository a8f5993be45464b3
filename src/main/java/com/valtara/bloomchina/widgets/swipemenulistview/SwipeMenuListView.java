/*
 * Lets each list row slide left to reveal menu buttons. setAdapter wraps the caller's adapter in
 * MenuAdapter, which puts every row view inside a MenuRow beside a menu built by the
 * SwipeMenuCreator; the MenuRow's scrollX is how far its menu is open. The touch handlers find the
 * touched row, start a swipe on a mostly sideways drag, follow the finger, and on release open or
 * close the row. openPosition records the one open row, and getView restores that state on
 * recycled rows.
 */
package com.valtara.bloomchina.widgets.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows carry a menu (made by the SwipeMenuCreator) hidden at their right edge.
 * Swiping a row to the left, or smoothOpenMenu, scrolls the row to show the menu; a tap on a
 * menu item calls the OnMenuItemClickListener with the row position and the item index.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/** Returns true to keep the menu open; false closes it. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private final int touchSlop;
	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnSwipeListener onSwipeListener;
	/**
	 * At most one row is open, and INVALID_POSITION means none. This is a list position, so it
	 * still holds for a row scrolled out of sight and rebuilt later.
	 */
	private int openPosition = INVALID_POSITION;
	private int touchPosition = INVALID_POSITION;
	private float downX;
	private float downY;
	private boolean swiping = false;
	/**
	 * This is scrollX at the start of a swipe: the menu width if the touched row was already open,
	 * else 0, so dragging an open row continues from its open position.
	 */
	private int dragBase;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		this.onSwipeListener = onSwipeListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Null is passed on as is; any other adapter is wrapped so each row gets a menu.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	public void smoothOpenMenu(int position) {
		if (openPosition != position) {
			smoothCloseMenu();
		}
		openPosition = position;
		// If the row is off screen, only openPosition is set, and getView opens the row once it is
		// shown.
		MenuRow row = rowAt(position);
		if (row != null) {
			row.scrollSmoothlyTo(row.menuWidth);
		}
	}

	public void smoothCloseMenu() {
		MenuRow row = rowAt(openPosition);
		if (row != null) {
			row.scrollSmoothlyTo(0);
		}
		openPosition = INVALID_POSITION;
	}

	private MenuRow rowAt(int position) {
		// getChildAt returns null for an index outside the visible rows, so an off-screen or
		// invalid position gives null.
		View child = getChildAt(position - getFirstVisiblePosition());
		return position != INVALID_POSITION && child instanceof MenuRow ? (MenuRow) child : null;
	}

	private void onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		touchPosition = pointToPosition((int) downX, (int) downY);
		// A touch on any other row, or on empty space, closes the open menu.
		if (openPosition != INVALID_POSITION && touchPosition != openPosition) {
			smoothCloseMenu();
		}
	}

	/** Starts a swipe once the finger moved further sideways than up or down. */
	private boolean checkSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		// A swipe needs a horizontal move larger than both the touch slop and the vertical move;
		// any other drag is left to the list's normal scrolling.
		if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
			swiping = true;
			MenuRow row = rowAt(touchPosition);
			dragBase = row != null && touchPosition == openPosition ? row.menuWidth : 0;
			if (getParent() != null) {
				// This keeps ancestors, such as a surrounding scroll view, from taking the gesture
				// while the row is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeStart(touchPosition);
			}
		}
		return swiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		}
		if (!swiping && action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			// The list stops its own press and scroll handling for this gesture.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		MenuRow row = rowAt(touchPosition);
		if (action == MotionEvent.ACTION_MOVE && row != null) {
			row.cancelAnimation();
			// Moving left raises scrollX, which is clamped from 0 to menuWidth. Example with a 200
			// px menu: on a closed row, a finger 120 px left gives 120; on an open row (base 200),
			// 150 px right gives 50.
			row.setScrollX((int) Math.max(0, Math.min(row.menuWidth, dragBase + downX - ev.getX())));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			// A release past half the menu opens it, and any other release closes it: 120 against
			// 200 opens, 50 closes.
			if (row != null && row.getScrollX() > row.menuWidth / 2) {
				smoothOpenMenu(touchPosition);
			} else if (row != null) {
				if (openPosition == touchPosition) {
					openPosition = INVALID_POSITION;
				}
				row.scrollSmoothlyTo(0);
			}
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeEnd(touchPosition);
			}
		}
		return true;
	}

	private void onMenuItemClick(MenuRow row, int index) {
		// A missing listener or a false return closes the menu; true leaves it open.
		boolean keepOpen = onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
		if (!keepOpen) {
			smoothCloseMenu();
		}
	}

	/** A row: the adapter's view at full width, and the menu beside it, past the right edge. */
	private class MenuRow extends ViewGroup {
		/**
		 * The menu is built once per row view and stays with it when the row is reused for other
		 * positions.
		 */
		final SwipeMenu menu;
		final LinearLayout menuView;
		/**
		 * This is the sum of the item widths; scrolling the row by this much shows the whole menu.
		 */
		int menuWidth = 0;
		int position;
		private ObjectAnimator animator;

		MenuRow(View content, SwipeMenu menu) {
			super(SwipeMenuListView.this.getContext());
			this.menu = menu;
			addView(content);
			menuView = new LinearLayout(getContext());
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView itemView = new TextView(getContext());
				itemView.setGravity(Gravity.CENTER);
				itemView.setText(item.getTitle());
				itemView.setTextColor(item.getTitleColor());
				itemView.setTextSize(item.getTitleSize());
				// A background of 0 means no resource is set, which leaves the item's default
				// background.
				if (item.getBackground() != 0) {
					itemView.setBackgroundResource(item.getBackground());
				}
				final int index = i;
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuItemClick(MenuRow.this, index);
					}
				});
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
			addView(menuView);
		}

		void setContent(View content) {
			// Child 0 is always the content; it is swapped only when the wrapped adapter returned
			// a different view from the one it was given.
			if (getChildAt(0) != content) {
				removeViewAt(0);
				addView(content, 0);
			}
		}

		void cancelAnimation() {
			if (animator != null) {
				animator.cancel();
			}
		}

		void scrollSmoothlyTo(int x) {
			cancelAnimation();
			// Animates the row's scrollX to x over 200 ms. The previous slide is cancelled first,
			// as it also is before each drag step, so two moves never fight.
			animator = ObjectAnimator.ofInt(this, "scrollX", x).setDuration(200);
			animator.start();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View content = getChildAt(0);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			ViewGroup.LayoutParams params = content.getLayoutParams();
			// A fixed content height is measured exactly. wrap_content and match_parent are
			// negative values, so the content picks its own height.
			int contentHeightSpec = params != null && params.height >= 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
			int height = content.getMeasuredHeight();
			// The menu gets exactly menuWidth and the content's height; the row itself is the list
			// width by the content height.
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			getChildAt(0).layout(0, 0, width, height);
			// The menu sits just past the visible width, so it comes into view only as scrollX
			// grows toward menuWidth.
			menuView.layout(width, 0, width + menuWidth, height);
		}
	}

	/** Hands out the adapter's rows wrapped in MenuRows. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row this adapter returns is a MenuRow, so a recycled convertView can be cast.
			// Its child 0 is handed to the wrapped adapter as that adapter's own recycled view.
			MenuRow row = (MenuRow) convertView;
			View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
			if (row == null) {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				row = new MenuRow(content, menu);
			} else {
				row.setContent(content);
			}
			row.position = position;
			row.cancelAnimation();
			// A recycled row may come from another position, so any running slide is stopped and
			// scrollX is set from openPosition: fully open for the open row, closed for all
			// others.
			row.setScrollX(position == openPosition ? row.menuWidth : 0);
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
