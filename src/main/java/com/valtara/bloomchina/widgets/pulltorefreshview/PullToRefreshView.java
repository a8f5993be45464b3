/*
 * Adds pull-down refresh and pull-up loading to the list placed inside it in XML. The touch
 * handlers share one state field. onInterceptTouchEvent passes a drag to onTouchEvent once
 * startPull picks a direction, and onTouchEvent moves the header's top margin with the finger. On
 * release, headerRefreshing or footerRefreshing calls a listener, or the layout resets. The caller
 * must end the work with onHeaderRefreshComplete or onFooterRefreshComplete, since no new pull
 * starts before then.
 */
package com.valtara.bloomchina.widgets.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;

/**
 * Wraps the list declared inside it. Pulled down while the list is at its top it shows a header
 * and refreshes; pulled up while the list is at its end it shows a footer and asks for more.
 * The header sits above the list with a negative top margin; moving that margin moves both
 * the header and the footer into sight.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * IDLE lasts until a drag picks PULL_DOWN or PULL_UP. Release moves the state to REFRESHING or
	 * back to IDLE, and only the complete methods leave REFRESHING.
	 */
	private static final int IDLE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	private static final int REFRESHING = 3;

	private final View header;
	private final View footer;
	private final int headerHeight;
	private final int footerHeight;
	private final int touchSlop;
	/**
	 * This is the view a pull is checked against. It is null when the layout declares no child,
	 * and then both ends count as reached.
	 */
	private View target;
	private int state = IDLE;
	private int downY;
	private OnHeaderRefreshListener headerRefreshListener;
	private OnFooterRefreshListener footerRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		footer = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
		headerHeight = measureHeight(header);
		footerHeight = measureHeight(footer);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		// The header is added while the constructor runs, before inflation adds the XML children,
		// so it is child 0.
		addView(header, params);
	}

	private static int measureHeight(View view) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		return view.getMeasuredHeight();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This runs after the XML children are added, so index 1 is the first declared child. The
		// footer goes last, just below the list.
		target = getChildAt(1);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		this.headerRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		this.footerRefreshListener = footerRefreshListener;
	}

	private boolean canScroll(int direction) {
		if (target instanceof AbsListView) {
			return ((AbsListView) target).canScrollList(direction);
		}
		return target != null && target.canScrollVertically(direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = y;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return startPull(y - downY);
		}
		return false;
	}

	/** Starts a pull when the finger moved far enough toward an end the list has reached. */
	private boolean startPull(int dy) {
		if (state == IDLE) {
			// A direction is chosen only while its listener is set, so the refreshing methods find
			// one. The method returns true only on the call that chooses; later calls return false
			// because the gesture is already being handled here.
			if (dy > touchSlop && headerRefreshListener != null && !canScroll(-1)) {
				state = PULL_DOWN;
			} else if (dy < -touchSlop && footerRefreshListener != null && !canScroll(1)) {
				state = PULL_UP;
			}
			return state == PULL_DOWN || state == PULL_UP;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Called again here so that a drag that began on this view itself, with no child to
			// intercept from, can still pick a direction.
			startPull(y - downY);
			int margin = -headerHeight + (y - downY) / 2;
			if (state == PULL_DOWN) {
				setHeaderTopMargin(Math.max(margin, -headerHeight));
				showHeaderLabel(margin >= 0 ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			} else if (state == PULL_UP) {
				// Pulling up keeps the margin at or below -headerHeight, which lifts the list so
				// the footer rises into view. Example with header 100 and footer 80: a drag of 170
				// px up gives -100 - 85 = -185, past -180, so the footer release label shows. A
				// drag of at least twice the footer height is needed.
				setHeaderTopMargin(Math.min(margin, -headerHeight));
				showFooterLabel(margin <= -headerHeight - footerHeight ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The margin left by the last move decides the outcome; a release while REFRESHING
			// changes nothing.
			int top = ((LayoutParams) header.getLayoutParams()).topMargin;
			if (state == PULL_DOWN && top >= 0) {
				headerRefreshing();
			} else if (state == PULL_UP && top <= -headerHeight - footerHeight) {
				footerRefreshing();
			} else if (state != REFRESHING) {
				state = IDLE;
				setHeaderTopMargin(-headerHeight);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.topMargin = topMargin;
		header.setLayoutParams(params);
	}

	private void showHeaderLabel(int label) {
		((TextView) header.findViewById(R.id.pull_to_refresh_text)).setText(label);
		header.findViewById(R.id.pull_to_refresh_image).setRotation(label == R.string.pull_to_refresh_release_label ? 180 : 0);
	}

	private void showFooterLabel(int label) {
		((TextView) footer.findViewById(R.id.pull_to_load_text)).setText(label);
		footer.findViewById(R.id.pull_to_load_image).setRotation(label == R.string.pull_to_refresh_footer_release_label ? 180 : 0);
	}

	private void headerRefreshing() {
		state = REFRESHING;
		setHeaderTopMargin(0);
		showHeaderLabel(R.string.pull_to_refresh_refreshing_label);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		// Label and progress are set before the listener runs, so the listener can call
		// onHeaderRefreshComplete right away.
		headerRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		state = REFRESHING;
		// The margin is held where the footer is fully shown while loading.
		setHeaderTopMargin(-headerHeight - footerHeight);
		showFooterLabel(R.string.pull_to_refresh_footer_refreshing_label);
		footer.findViewById(R.id.pull_to_load_image).setVisibility(View.GONE);
		footer.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
		footerRefreshListener.onFooterRefresh(this);
	}

	/** Hides the header again; a non-empty lastUpdated is shown under the label from then on. */
	public void onHeaderRefreshComplete(String lastUpdated) {
		state = IDLE;
		setHeaderTopMargin(-headerHeight);
		showHeaderLabel(R.string.pull_to_refresh_pull_label);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.VISIBLE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
		TextView updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		updatedAt.setText(lastUpdated);
		// Null or empty text hides the updated-at line; any other text shows it until a later call
		// changes it.
		updatedAt.setVisibility(lastUpdated == null || lastUpdated.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void onFooterRefreshComplete() {
		state = IDLE;
		// The margin goes back to where it sat before the pull.
		setHeaderTopMargin(-headerHeight);
		showFooterLabel(R.string.pull_to_refresh_footer_pull_label);
		footer.findViewById(R.id.pull_to_load_image).setVisibility(View.VISIBLE);
		footer.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
	}
}
