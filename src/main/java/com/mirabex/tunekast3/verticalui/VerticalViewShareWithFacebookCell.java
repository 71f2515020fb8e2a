/*
 * Posts the typed message to a wall through the controller's share UI controller, and ignores
 * empty messages.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class VerticalViewShareWithFacebookCell extends VerticalViewShareCell {
	public VerticalViewShareWithFacebookCell(Context context) {
		super(context);
	}

	public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void doShare(String message) {
		// Empty or null text does nothing and leaves the keyboard open; otherwise the post is
		// handed off and then the keyboard is hidden.
		if (!TextUtils.isEmpty(message)) {
			controller.getShareUiController().fbPostToWall(this, message);
			hideKeyboard();
		}
	}
}
