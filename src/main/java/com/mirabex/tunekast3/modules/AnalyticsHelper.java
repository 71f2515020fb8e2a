package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the analytics session service: the sessions and events it is given go to the log.
 */
@Singleton
public class AnalyticsHelper {

	private long sessionStart;

	public void resetSession(Context context) {
		sessionStart = System.currentTimeMillis();
		LogFactory.get().i(AnalyticsHelper.class, "Analytics: session started");
	}

	public void endSession(Context context) {
		long length = sessionStart == 0 ? 0 : System.currentTimeMillis() - sessionStart;
		sessionStart = 0;
		LogFactory.get().i(AnalyticsHelper.class, "Analytics: session ended after " + length + " ms");
	}

	public void event(String name) {
		LogFactory.get().i(AnalyticsHelper.class, "Analytics: event " + name);
	}
}
