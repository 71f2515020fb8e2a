package com.mirabex.media.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mirabex.media.MediaPlayerService;

/**
 * Title, text and icon of the playback notification. A tap on it broadcasts
 * {@link MediaPlayerService#AFTER_NOTIFICATION_ACTION} to the app, which brings itself forward.
 */
public class NotificationSettings {

	private String title;
	private String text;
	private int icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(MediaPlayerService.AFTER_NOTIFICATION_ACTION);
		intent.setPackage(context.getPackageName());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}
}
