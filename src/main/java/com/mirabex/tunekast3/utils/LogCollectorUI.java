/*
 * Builds an ACTION_SEND e-mail intent from the recipients, subject, body and an optional
 * attachment, and shows it through a chooser. A file: attachment is turned into a content URI of
 * the provider named by FILE_PROVIDER_AUTHORITY before it is attached.
 */
package com.mirabex.tunekast3.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.mirabex.tunekast3.BuildConfig;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.io.File;

/**
 * Hands a collected log to an e-mail app. A file attachment is shared through the app's file
 * provider.
 */
public class LogCollectorUI {

	public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".logs";

	private final Context context;

	@Inject
	public LogCollectorUI(Context context) {
		this.context = context;
	}

	public void sendLog(String[] to, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			if ("file".equals(attachment.getScheme())) {
				// Other schemes, such as content:, are attached unchanged. A file must lie under a
				// path the provider exposes.
				attachment = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(attachment.getPath()));
			}
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		Intent chooser = Intent.createChooser(intent, subject);
		// The injected context may not be an activity, and starting an activity from a
		// non-activity context needs a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(LogCollectorUI.class, "No e-mail app", e);
			CustomToast.showToast(context, "No e-mail app");
		}
	}
}
