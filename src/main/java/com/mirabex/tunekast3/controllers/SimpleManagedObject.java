package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * An ObjectManager object with nothing to configure: initialized from initialize until dispose.
 */
public abstract class SimpleManagedObject implements ObjectManager.ManagedObject {

	private boolean initialized;

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void configure(Context context, Object initializer) {
		// Nothing to configure.
	}

	@Override
	public void initialize(Context context, int initContext) {
		initialized = true;
	}

	@Override
	public void dispose() {
		initialized = false;
	}
}
