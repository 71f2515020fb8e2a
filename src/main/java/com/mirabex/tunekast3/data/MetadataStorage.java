package com.mirabex.tunekast3.data;

import com.mirabex.tunekast3.controllers.SimpleManagedObject;
import com.google.inject.Singleton;

/**
 * ObjectManager slot 10. Nothing in the app reads or writes metadata through it yet; it only takes
 * part in the managed-object life cycle.
 */
@Singleton
public class MetadataStorage extends SimpleManagedObject {

    @Override
    public int getName() {
        return 10;
    }
}
