/*
 * Stand-in for com.axhive.utils.NotificationUtils (axhive utils library, not served by any
 * registry): shows a message to the user as a long toast, posted through the given handler.
 */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class NotificationUtils {

	public static void showMessage(final Context context, Handler handler, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
