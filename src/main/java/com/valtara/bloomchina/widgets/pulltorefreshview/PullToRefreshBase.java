/*
 * Stacks a hidden header above a scrolling view built by createRefreshableView and turns a
 * downward drag at that view's top into a refresh. onInterceptTouchEvent takes the gesture once
 * startPull accepts it, and onTouchEvent moves the header through its top margin. On release it
 * either starts refreshing and calls the listener, or slides the header out again. No pull starts
 * while a refresh is running.
 */
package com.valtara.bloomchina.widgets.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;

/**
 * A header above a scrolling view made by the subclass. Pulled down while that view is at its
 * top, the header comes into sight and, released far enough, refreshes until onRefreshComplete.
 * Children declared inside it in XML go into the scrolling view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final View header;
	/**
	 * The height is measured once with unspecified specs. A top margin of minus this height hides
	 * the header, and a margin of 0 shows it fully.
	 */
	private final int headerHeight;
	private final int touchSlop;
	private final T refreshableView;
	private boolean pulling = false;
	private boolean refreshing = false;
	private int downY;
	private OnRefreshListener<T> onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(unspecified, unspecified);
		headerHeight = header.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		// super.addView is used because this class's own addView sends children into the
		// refreshable view.
		super.addView(header, -1, params);
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * ViewGroup's addView overloads all end in this one, so children declared in XML are added to
	 * the refreshable view. That view must be a ViewGroup for the cast to succeed.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public void setOnRefreshListener(OnRefreshListener<T> onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		showLabel(R.string.pull_to_refresh_pull_label);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.VISIBLE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
	}

	private boolean startPull(int dy) {
		// Only a downward move larger than the touch slop, with the view already unable to scroll
		// up and no refresh running, starts a pull. Once started, pulling stays true until
		// release.
		if (!pulling && !refreshing && dy > touchSlop && !refreshableView.canScrollVertically(-1)) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = y;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the rest of the gesture from the child, so the following moves
			// reach onTouchEvent.
			return startPull(y - downY);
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
			if (startPull(y - downY)) {
				// The header follows half the finger distance. With a 100 px header, a 260 px drag
				// gives -100 + 130 = 30 and the release label; a 150 px drag gives -25 and the
				// pull label.
				int margin = -headerHeight + (y - downY) / 2;
				setHeaderTopMargin(Math.max(margin, -headerHeight));
				showLabel(margin >= 0 ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// A release with the header fully in sight starts a refresh that lasts until
				// onRefreshComplete; any other release slides the header back out.
				if (((LayoutParams) header.getLayoutParams()).topMargin >= 0) {
					refreshing = true;
					setHeaderTopMargin(0);
					showLabel(R.string.pull_to_refresh_refreshing_label);
					header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
					header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh(this);
					}
				} else {
					setHeaderTopMargin(-headerHeight);
				}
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

	private void showLabel(int label) {
		((TextView) header.findViewById(R.id.pull_to_refresh_text)).setText(label);
		header.findViewById(R.id.pull_to_refresh_image).setRotation(label == R.string.pull_to_refresh_release_label ? 180 : 0);
	}
}
