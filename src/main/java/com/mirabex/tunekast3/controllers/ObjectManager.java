package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.util.SparseArray;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Holds the long-lived controllers in numbered slots: 0 audio service controller, 1 interstitial
 * controller, 3 podcast downloader, 4 vertical ui controller, 5 episode history, 6 ad sync,
 * 7 broadcast manager, 8 data manager, 9 location provider, 10 metadata storage, 11 OneAudience.
 * The slot of an object is its own getName().
 */
@Singleton
public class ObjectManager {

	/**
	 * An object kept in a slot. register() hands it its initializer through configure, then
	 * initializes it for the context it is registered from.
	 */
	public interface ManagedObject {

		boolean isInitialized();

		void configure(Context context, Object initializer);

		void initialize(Context context, int initContext);

		void dispose();

		int getName();
	}

	private final SparseArray<ManagedObject> objects = new SparseArray<ManagedObject>();

	/**
	 * Returns null for an empty slot.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends ManagedObject> T get(int name) {
		return (T) objects.get(name);
	}

	public synchronized boolean isInitialized(int name) {
		ManagedObject object = objects.get(name);
		return object != null && object.isInitialized();
	}

	/**
	 * Puts the object into its slot, then configures and initializes it. Another object held in
	 * the same slot is disposed first.
	 */
	public void register(Context context, ManagedObject object, int initContext, Object initializer) {
		ManagedObject previous;
		synchronized (this) {
			previous = objects.get(object.getName());
			objects.put(object.getName(), object);
		}
		if (previous != null && previous != object && previous.isInitialized()) {
			previous.dispose();
		}
		LogFactory.get().i(ObjectManager.class, "register " + object.getClass().getSimpleName()
				+ " in slot " + object.getName() + ", context " + initContext);
		object.configure(context, initializer);
		object.initialize(context, initContext);
	}

	/**
	 * Disposes every initialized object and empties the slots.
	 */
	public void finalization() {
		SparseArray<ManagedObject> current;
		synchronized (this) {
			current = objects.clone();
			objects.clear();
		}
		for (int i = 0; i < current.size(); i++) {
			ManagedObject object = current.valueAt(i);
			if (object.isInitialized()) {
				LogFactory.get().i(ObjectManager.class, "dispose " + object.getClass().getSimpleName());
				object.dispose();
			}
		}
	}
}
