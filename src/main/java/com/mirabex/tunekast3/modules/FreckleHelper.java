package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the Freckle proximity service: its start goes to the log.
 */
@Singleton
public class FreckleHelper {

	private boolean started;

	public void start() {
		if (!started) {
			started = true;
			LogFactory.get().i(FreckleHelper.class, "Freckle: started");
		}
	}
}
