package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the Google Analytics tracker: events, screen names and the ping sent while
 * podcasts play go to the log.
 */
public class GoogleAnalytics {

	public static final long PING_INTERVAL = 60000;

	private static Timer pingTimer;

	public static void sendEvent(Context context, String event) {
		LogFactory.get().i(GoogleAnalytics.class, "GA: event " + event);
	}

	public static void sendScreenName(Context context, String screenName) {
		LogFactory.get().i(GoogleAnalytics.class, "GA: screen " + screenName);
	}

	/**
	 * Sends a "ping" event every PING_INTERVAL until cancelPingTimer.
	 */
	public static synchronized void startPingTimer(final Context context) {
		cancelPingTimer();
		pingTimer = new Timer("GAPingTimer");
		pingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendEvent(context, "ping");
			}
		}, PING_INTERVAL, PING_INTERVAL);
	}

	public static synchronized void cancelPingTimer() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
	}
}
