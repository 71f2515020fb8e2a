package com.mirabex.tunekast3.data;

import android.content.Context;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.google.inject.Singleton;

/**
 * ObjectManager slot 10. Nothing in the app reads or writes metadata through it yet; it only takes
 * part in the managed-object life cycle.
 */
@Singleton
public class MetadataStorage implements ObjectManager.ManagedObject {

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

    @Override
    public int getName() {
        return 10;
    }
}
