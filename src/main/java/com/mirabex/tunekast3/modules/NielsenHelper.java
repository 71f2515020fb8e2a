package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Stand-in for the Nielsen audience measurement SDK: its start and stop go to the log and to the
 * event listener. The opt-out page is the station's "nielsenOptOutUrl" setting.
 */
@Singleton
public class NielsenHelper {

	public interface NielsenEventListener {
		void onEvent(long time, int event, String message);
	}

	@Inject
	private Config config;

	private NielsenEventListener listener;

	public void initializeSdk(Context context, NielsenEventListener listener) {
		this.listener = listener;
		event(1, "measurement started");
	}

	public void stop() {
		event(2, "measurement stopped");
	}

	/**
	 * Null or empty when the station has no opt-out page.
	 */
	public String getOupOutUrl() {
		return config.getProperty("nielsenOptOutUrl");
	}

	private void event(int event, String message) {
		LogFactory.get().i(NielsenHelper.class, "Nielsen: " + message);
		if (listener != null) {
			listener.onEvent(System.currentTimeMillis(), event, message);
		}
	}
}
