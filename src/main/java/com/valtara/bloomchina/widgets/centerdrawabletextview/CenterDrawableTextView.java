/*
 * Centres a TextView's left drawable and its text as one block. Gravity is forced to the left so
 * the superclass draws the block from the left padding, and onDraw then shifts the canvas right by
 * half the spare width.
 */
package com.valtara.bloomchina.widgets.centerdrawabletextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that draws its left drawable and its text together as one block centred in the view.
 */
public class CenterDrawableTextView extends TextView {

	public CenterDrawableTextView(Context context) {
		super(context);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	public CenterDrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float bodyWidth = getPaint().measureText(getText().toString());
		Drawable left = getCompoundDrawables()[0];
		if (left != null) {
			bodyWidth += left.getBounds().width() + getCompoundDrawablePadding();
		}
		float room = getWidth() - getPaddingLeft() - getPaddingRight();
		canvas.save();
		// Example: a width of 300 with padding 10 on each side leaves 280; text 100 plus drawable
		// 24 plus padding 8 makes 132, so the shift is 74. A block wider than the room is not
		// shifted.
		canvas.translate(Math.max((room - bodyWidth) / 2, 0), 0);
		super.onDraw(canvas);
		canvas.restore();
	}
}
