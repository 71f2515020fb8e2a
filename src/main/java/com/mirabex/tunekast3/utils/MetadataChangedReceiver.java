package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

/**
 * Receives the stream's metadata (the song title) from the audio service, records it in the log
 * and hands it back to the service for its notification; the breaking news messages on the same
 * action carry no title.
 */
public class MetadataChangedReceiver extends BroadcastReceiver {

	private String lastMetadata;

	@Override
	public void onReceive(Context context, Intent intent) {
		String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
		if (metadata != null && !metadata.equals(lastMetadata)) {
			lastMetadata = metadata;
			LogFactory.get().i(MetadataChangedReceiver.class, "Stream metadata: " + metadata);
			// The audio controller has no facade once it is disposed.
			MediaServiceFacade facade = RoboGuice.getInjector(context.getApplicationContext())
					.getInstance(AudioServiceController.class).getMediaServiceFacade();
			if (facade != null) {
				facade.notifySongChanged(metadata);
			}
		}
	}
}
