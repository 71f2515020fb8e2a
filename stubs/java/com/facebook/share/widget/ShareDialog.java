/*
 * Stand-in for com.facebook.share.widget.ShareDialog (Facebook Android SDK 4.x, not served by any
 * registry; a plain stand-in, nothing is posted to Facebook): shows the link to share in a plain
 * dialog: the title, the description and the link, closed with OK.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	public enum Mode {
		AUTOMATIC
	}

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(ShareLinkContent content, Mode mode) {
		StringBuilder message = new StringBuilder();
		if (!TextUtils.isEmpty(content.getContentDescription())) {
			message.append(content.getContentDescription()).append("\n\n");
		}
		message.append(content.getContentUrl());
		new AlertDialog.Builder(activity)
				.setTitle(TextUtils.isEmpty(content.getContentTitle()) ? "Facebook" : content.getContentTitle())
				.setMessage(message.toString())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
