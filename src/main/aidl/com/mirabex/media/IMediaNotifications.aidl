package com.mirabex.media;

/**
 * Title, text and icon of the playback notification, handed by the app to MediaPlayerService.
 */
interface IMediaNotifications {
	String getNotificationTitle();
	String getNotificationMessage();
	int getNotificationIconId();
}
