package com.mirabex.media;

/**
 * Buffer sizes and audio mode that the app hands to MediaPlayerService; read each time the service
 * opens a stream.
 */
interface IMediaPreferences {
	int getPrefTotalBufferSize();
	int getPrefBufferStartPlay();
	int getPrefBufferResumeDownload();
	String getAudioModeDefault();
	String getPrefAudioMode();
}
