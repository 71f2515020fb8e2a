package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the Omniture (Adobe) measurement service: the tracked actions go to the log.
 */
@Singleton
public class OmnitureHelper {

	public void onAppStart(Context context, String callSign) {
		LogFactory.get().i(OmnitureHelper.class, "Omniture: app start, call sign " + callSign);
	}

	public void onCall(Context context) {
		LogFactory.get().i(OmnitureHelper.class, "Omniture: call station");
	}

	public void onShared(Context context) {
		LogFactory.get().i(OmnitureHelper.class, "Omniture: shared");
	}
}
