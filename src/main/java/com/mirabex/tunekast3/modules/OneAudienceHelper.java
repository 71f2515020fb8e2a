package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the OneAudience measurement service, slot 11 of the ObjectManager: its start and
 * stop go to the log.
 */
@Singleton
public class OneAudienceHelper implements ObjectManager.ManagedObject {

	private boolean initialized;

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void configure(Context context, Object initializer) {
	}

	@Override
	public void initialize(Context context, int initContext) {
		initialized = true;
		LogFactory.get().i(OneAudienceHelper.class, "OneAudience: started, context " + initContext);
	}

	@Override
	public void dispose() {
		initialized = false;
		LogFactory.get().i(OneAudienceHelper.class, "OneAudience: stopped");
	}

	@Override
	public int getName() {
		return 11;
	}
}
