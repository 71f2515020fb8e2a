package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that runs a callback each time it is scrolled to the end of its content.
 */
public class ScrollViewWithScrollListener extends ScrollView {

	private Runnable onEndReached;

	public ScrollViewWithScrollListener(Context context) {
		super(context);
	}

	public ScrollViewWithScrollListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewWithScrollListener(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnEndReached(Runnable onEndReached) {
		this.onEndReached = onEndReached;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onEndReached != null && getChildCount() > 0) {
			View content = getChildAt(getChildCount() - 1);
			// The end is reached when the bottom of the content is inside the visible area.
			if (content.getBottom() + getPaddingBottom() <= getScrollY() + getHeight()) {
				onEndReached.run();
			}
		}
	}
}
