/*
 * Stand-in for com.admarvel.android.ads.AdMarvelUtils (AdMarvel / Opera Mediaworks ad SDK, not
 * served by any registry; a plain stand-in that lets the app run, no ad service is reached):
 * ad network and error names, and the SDK's logging switches. With logging on, the stand-in logs
 * what it does; with the log dump on, those lines are also kept in LogFactory's SPECIAL_AD log,
 * which the app's log upload sends.
 */
package com.admarvel.android.ads;

import android.app.Activity;

import com.axhive.logging.LogFactory;

import java.util.Map;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
		ADMARVEL, ADCOLONY
	}

	public enum ErrorReason {
		SITE_ID_OR_PARTNER_ID_NOT_PRESENT
	}

	private static volatile boolean logging;
	private static volatile boolean logDump;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static void enableLogDump() {
		logDump = true;
	}

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
		log("initialize, publisher ids: " + publisherIds);
	}

	static void log(String msg) {
		if (logging) {
			LogFactory.get().i(AdMarvelUtils.class, msg);
		}
		if (logDump) {
			LogFactory.getBy(LogFactory.LogNames.SPECIAL_AD).i(AdMarvelUtils.class, msg);
		}
	}
}
