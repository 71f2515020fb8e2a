/*
 * Helpers that build alert dialogs with the app's ok button or yes/no buttons and route button
 * presses to caller runnables. Most of them show the dialog and return it; showOkCancelMessageBox
 * returns it unshown so the caller must call show(). Every runnable may be null, in which case the
 * button only closes the dialog.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirabex.tunekast3.R;

/**
 * Plain alert dialogs.
 */
public class DialogUtils {

	public static AlertDialog showMessageBox(Context context, String message) {
		// A null title leaves the dialog without a title bar text.
		return showMessageBox(context, null, message);
	}

	public static AlertDialog showMessageBox(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// A null listener means the ok button only closes the dialog.
		builder.setPositiveButton(R.string.ok_button, null);
		return builder.show();
	}

	/**
	 * onOk runs when the dialog is closed with its button.
	 */
	public static AlertDialog showMessageBox(Context context, String message, final Runnable onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// Not cancelable, so back and outside taps do nothing and the ok button is the only way
		// out, which makes onOk run on every close.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onOk != null) {
					onOk.run();
				}
			}
		});
		return builder.show();
	}

	/**
	 * The activity finishes when the message is closed.
	 */
	public static AlertDialog showMessageBoxAndFinish(String message, final Activity activity) {
		// The activity is also the dialog's context.
		return showMessageBox(activity, message, new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * Builds, without showing it, a dialog with an ok and a cancel button; the chosen button's
	 * runnable is posted to the handler.
	 */
	public static AlertDialog showOkCancelMessageBox(Context context, String title, String message, String okText,
			String cancelText, boolean cancelable, final Runnable onOk, final Runnable onCancel,
			final HandlerWrapper handler) {
		// The handler must be non-null whenever onOk or onCancel is non-null, since the click is
		// handed to it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onOk != null) {
					// Posted rather than run, so the runnable executes on the handler's thread
					// after this click handler has returned.
					handler.post(onOk);
				}
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onCancel != null) {
					handler.post(onCancel);
				}
			}
		});
		// create() builds without showing; with cancelable true, back closes the dialog without
		// running either runnable, because no cancel listener is set.
		return builder.create();
	}

	/**
	 * Yes runs onYes; No, back or a tap outside runs onNo.
	 */
	public static AlertDialog showCancelableYesNoDialog(Context context, String title, String message,
			final Runnable onYes, final Runnable onNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onYes != null) {
					onYes.run();
				}
			}
		});
		// No calls cancel() instead of running onNo itself, so No, back and an outside tap all
		// reach onNo through the one cancel listener below.
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Yes closes with dismiss(), which does not fire this listener, so onYes and onNo never
		// both run.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onNo != null) {
					onNo.run();
				}
			}
		});
		return builder.show();
	}
}
