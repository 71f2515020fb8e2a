/*
 * Draws a progress ring inside the view's padding. Each setter stores its value and calls
 * invalidate, so onDraw recomputes the arc from the current progress and maxValue on the next
 * frame.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: an arc from the top, clockwise, covering progress / maxValue of the circle.
 */
public class CircleProgressView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	/**
	 * A value of 0 or below makes onDraw draw nothing, which also avoids dividing by zero.
	 */
	private int maxValue = 100;
	private float progress = 0;

	public CircleProgressView(Context context) {
		super(context);
		init();
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is 4 dp, converted to pixels by the screen density.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (maxValue <= 0) {
			return;
		}
		// Half the stroke is inset on each side, so the ring's outer edge stays inside the padded
		// area.
		float inset = paint.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		// Example with maxValue 100: progress 25 gives 90 degrees, 150 is clamped to 360 and -5 is
		// clamped to 0.
		float sweep = 360f * Math.min(Math.max(progress, 0), maxValue) / maxValue;
		// The start angle of -90 puts the arc at 12 o'clock, since 0 is 3 o'clock; false draws
		// only the arc, without lines to the center.
		canvas.drawArc(oval, -90, sweep, false, paint);
	}
}
