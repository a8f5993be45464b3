/*
 * Scrollable picker of text rows built on a ScrollView. The column holds offset blank rows, then
 * the item rows (three copies when cyclic), then offset blank rows again. The view is exactly
 * 2*offset+1 rows tall, so scrolling to selected*itemHeight puts row selected in the middle. While
 * a finger is on the wheel, onScrollChanged follows the row nearest the centre. After release,
 * snapper waits for the scroll to stop, moves a cyclic wheel back to the middle copy and
 * smooth-scrolls to an exact row. setItems, setOffset and setCyclic each rebuild every row.
 */
package com.valtara.bloomchina.widgets.TimePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtara.bloomchina.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text rows: a ScrollView over a column of rows that snaps to one row after each
 * scroll. setOffset rows are shown above and below the selected one, which sits in the middle.
 */
public class WheelView extends ScrollView {

	/**
	 * Receives the index in the list given to setItems, never the index of a shown row.
	 */
	public interface OnWheelViewListener {
		void onSelected(int selectedIndex);
	}

	private LinearLayout column;
	private List<String> items = new ArrayList<String>();
	/**
	 * Number of blank padding rows at each end, and the number of rows visible above and below the
	 * selected one.
	 */
	private int offset = 1;
	private boolean cyclic = false;
	/**
	 * 40 dp converted to pixels in init; row heights, the view height and all scroll positions are
	 * multiples of it.
	 */
	private int itemHeight;
	/** Index among the shown rows (a cyclic wheel shows its items three times). */
	private int selected = 0;
	/**
	 * True from ACTION_DOWN until snapper finds the scroll stopped. While it is false,
	 * onScrollChanged ignores scrolls made in code, and while it is true onLayout does not reset
	 * the position.
	 */
	private boolean userScrolling = false;
	/**
	 * Set by scrollToSelected so that the next onLayout applies the scroll once more.
	 */
	private boolean pendingScroll = false;
	private OnWheelViewListener listener;

	private final Runnable snapper = new Runnable() {
		// -1 means no sample taken yet, so the first run always reposts and takes a second
		// reading.
		private int lastY = -1;

		@Override
		public void run() {
			// Polls every 50 ms while a fling still moves the wheel; readings of 300, 340 and then
			// 340 snap on the third run.
			if (getScrollY() != lastY) {
				lastY = getScrollY();
				postDelayed(this, 50);
				return;
			}
			lastY = -1;
			userScrolling = false;
			int n = items.size();
			// selected / n gives the copy the row is in (0, 1 or 2). With 3 items and selected 7,
			// the row is in copy 2, and recentred is 3 + 1 = 4.
			if (cyclic && n > 0 && selected / n != 1) {
				int recentred = n + selected % n;
				// The jump is a whole number of copies, so the same text stays on screen and the
				// move is not visible before the smooth scroll.
				scrollTo(0, getScrollY() + (recentred - selected) * itemHeight);
				selected = recentred;
				refreshColors();
			}
			// Ends with the scroll an exact multiple of itemHeight, so one row sits in the middle.
			smoothScrollTo(0, selected * itemHeight);
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		addView(column);
	}

	public void setItems(List<String> list) {
		// The list is copied, so later changes to the caller's list do not reach the wheel until
		// setItems is called again.
		items = new ArrayList<String>(list);
		// A cyclic wheel starts on the first item of the middle copy: with 3 items, selected is 3.
		selected = cyclic && !items.isEmpty() ? items.size() : 0;
		rebuild();
	}

	public void setOffset(int offset) {
		this.offset = offset;
		rebuild();
	}

	public void setCyclic(boolean cyclic) {
		// The item index is read while the old layout still applies; the Math.max turns the -1 of
		// an empty list into 0. Turning cyclic on with 5 items and index 2 gives selected 7.
		int index = getSeletedIndex();
		this.cyclic = cyclic;
		selected = (cyclic && !items.isEmpty() ? items.size() : 0) + Math.max(index, 0);
		rebuild();
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	/** The selected item's index in the list given to setItems, or -1 when the list is empty. */
	public int getSeletedIndex() {
		// The modulo maps every copy to the same item: with 3 items, rows 1, 4 and 7 all give
		// index 1.
		return items.isEmpty() ? -1 : selected % items.size();
	}

	/** Selects the item at index (clamped to the list) and tells the listener when it changed. */
	public void setSeletion(int index) {
		if (items.isEmpty()) {
			return;
		}
		int old = getSeletedIndex();
		// Out-of-range input is clamped: -2 becomes 0, and 10 on a 3-item list becomes 2.
		index = Math.max(0, Math.min(index, items.size() - 1));
		selected = (cyclic ? items.size() : 0) + index;
		refreshColors();
		scrollToSelected();
		// The listener fires only when the item actually changed; setItems, setOffset and
		// setCyclic never call it.
		if (index != old && listener != null) {
			listener.onSelected(index);
		}
	}

	/**
	 * Counts item rows only, not the padding rows.
	 */
	private int rowCount() {
		return cyclic ? items.size() * 3 : items.size();
	}

	private void rebuild() {
		column.removeAllViews();
		for (int i = 0; i < offset; i++) {
			column.addView(createRow(""));
		}
		for (int i = 0; i < rowCount(); i++) {
			// With no items rowCount is 0, so this body never runs and the modulo by zero is never
			// reached.
			column.addView(createRow(items.get(i % items.size())));
		}
		for (int i = 0; i < offset; i++) {
			column.addView(createRow(""));
		}
		refreshColors();
		scrollToSelected();
		requestLayout();
	}

	private TextView createRow(String text) {
		TextView row = new TextView(getContext());
		// Every row has the fixed height itemHeight, which onMeasure and all the scroll arithmetic
		// rely on.
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		row.setGravity(Gravity.CENTER);
		row.setSingleLine(true);
		row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pickerview_textsize));
		row.setText(text);
		return row;
	}

	private void refreshColors() {
		int center = getResources().getColor(R.color.pickerview_wheelview_textcolor_center);
		int out = getResources().getColor(R.color.pickerview_wheelview_textcolor_out);
		// Child indexes include the leading padding, so the highlighted child is offset +
		// selected.
		for (int i = 0; i < column.getChildCount(); i++) {
			((TextView) column.getChildAt(i)).setTextColor(i == offset + selected ? center : out);
		}
	}

	private void scrollToSelected() {
		// Before layout ScrollView clamps any scroll to 0, so onLayout applies it again.
		pendingScroll = true;
		// A scroll of selected*itemHeight leaves offset rows above child offset+selected, which
		// places that child in the middle.
		scrollTo(0, selected * itemHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to whole rows: an offset of 1 gives 3 rows, 120 dp.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Skipped while the user is scrolling, so a relayout does not pull the wheel away from the
		// finger.
		if (pendingScroll && !userScrolling) {
			pendingScroll = false;
			scrollTo(0, selected * itemHeight);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!userScrolling || rowCount() == 0) {
			return;
		}
		// Adding half a row rounds to the nearest row: with itemHeight 120 and t 170, (170 + 60) /
		// 120 = 1. Clamping covers scroll positions past either end.
		int index = Math.max(0, Math.min((t + itemHeight / 2) / itemHeight, rowCount() - 1));
		if (index != selected) {
			int old = getSeletedIndex();
			selected = index;
			refreshColors();
			// Compares item indexes, so moving between copies of a single-item cyclic wheel does
			// not notify the listener.
			if (listener != null && getSeletedIndex() != old) {
				listener.onSelected(getSeletedIndex());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Removing the callback stops a pending snap from moving the wheel while it is being
			// touched.
			removeCallbacks(snapper);
			userScrolling = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(snapper);
			// The snap check starts 50 ms after release; snapper then keeps polling until any
			// fling has stopped.
			postDelayed(snapper, 50);
		}
		return super.onTouchEvent(ev);
	}
}
