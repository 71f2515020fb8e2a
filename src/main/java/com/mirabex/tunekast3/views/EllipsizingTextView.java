package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text with an ellipsis at the end of its last allowed line (setMaxLines).
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		super(context);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
