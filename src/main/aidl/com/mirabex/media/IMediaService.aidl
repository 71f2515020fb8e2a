package com.mirabex.media;

import com.mirabex.media.IMediaPreferences;
import com.mirabex.media.IMediaNotifications;

/**
 * Binder interface of MediaPlayerService. "Native" calls drive the Android MediaPlayer (episodes and
 * clips), "CLib" calls the live stream player.
 */
interface IMediaService {
	int getNativePosition();
	int state();
	void pause(boolean showNotificationMessage);
	void resume(boolean showNotificationMessage);
	void stop(boolean showNotificationMessage);
	void stopContext(int stopContext, boolean showNotificationMessage);
	void setStartContext(int context);
	void playNativeContext(String context, String url, int position, int contextType, boolean showNotificationMessage);
	void notifySongChanged(String title);
	void seek(int position);
	void stopNative(boolean showNotificationMessage);
	void stopNativeContext(int contextType, boolean showNotificationMessage);
	int getDuration();
	String getUrl();
	void prepareCLib(String url);
	void playCLib(String context, String url, boolean showNotificationMessage);
	void playCLibContext(String context, String url, int contextType, boolean showNotificationMessage);
	void stopCLib(boolean showNotificationMessage);
	void stopCLibContext(int contextType, boolean showNotificationMessage);
	int getType();
	int getContext();
	void setMediaPreferences(IMediaPreferences prefs);
	void setMediaNotifications(IMediaNotifications notifications);
	boolean isMediaPreferencesReady();
	boolean isWorking();
	String getEpisodeAudioUrl();
	void setEpisodeAudioUrl(String episodeAudioUrl);
	boolean isStreamHasMetadate();
	void requestStreamMetadataEnabled();
}
