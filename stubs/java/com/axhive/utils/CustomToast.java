/*
 * Stand-in for com.axhive.utils.CustomToast (axhive utils library, not served by any registry):
 * shows a short toast with a text or a string resource, on the main thread. CarModeInformationProvider
 * is the car-mode check the app supplies (AutoHelper).
 */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {

	public interface CarModeInformationProvider {
		boolean isCarMode(Context context);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(final Context context, final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
