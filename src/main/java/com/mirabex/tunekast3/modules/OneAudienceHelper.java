package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.controllers.SimpleManagedObject;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the OneAudience measurement service, slot 11 of the ObjectManager: its start and
 * stop go to the log.
 */
@Singleton
public class OneAudienceHelper extends SimpleManagedObject {

	@Override
	public void initialize(Context context, int initContext) {
		super.initialize(context, initContext);
		LogFactory.get().i(OneAudienceHelper.class, "OneAudience: started, context " + initContext);
	}

	@Override
	public void dispose() {
		super.dispose();
		LogFactory.get().i(OneAudienceHelper.class, "OneAudience: stopped");
	}

	@Override
	public int getName() {
		return 11;
	}
}
