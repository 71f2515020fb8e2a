/*
 * Fills three numbered slots through ObjectManagerHelper's builder and checks that they hold the
 * injector's own singletons, that finalization empties them and marks the objects uninitialized,
 * and that preparing a slot again puts back the same instance, initialized.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * ObjectManagerHelper fills the ObjectManager's numbered slots with the app's singletons;
 * finalization disposes them and a later prepare registers them again.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ObjectManagerHelper helper = RoboGuice.getInjector(app).getInstance(ObjectManagerHelper.class);

	@Test
	public void slotsHoldThePreparedObjectsUntilFinalization() {
		ObjectManager manager = helper.manager();
		// Slots are prepared in the order 7, 3, 5; the test later finds BroadcastManager in 7 and
		// PodcastDownloader in 3, and checks only that 5 is filled.
		ObjectManagerHelper.Builder.create(app, helper, 3)
				.setStorageDAO(RoboGuice.getInjector(app).getInstance(StorageDAO.class))
				.prepare(7).prepare(3).prepare(5);

		BroadcastManager broadcastManager = manager.get(7);
		PodcastDownloader downloader = manager.get(3);
		assertSame(RoboGuice.getInjector(app).getInstance(BroadcastManager.class), broadcastManager);
		assertSame(RoboGuice.getInjector(app).getInstance(PodcastDownloader.class), downloader);
		assertTrue(manager.isInitialized(7));
		assertTrue(manager.isInitialized(5));
		// Slot 0 was never prepared, so it reports uninitialized.
		assertFalse(manager.isInitialized(0));

		manager.finalization();
		assertNull(manager.get(7));
		assertFalse(broadcastManager.isInitialized());
		assertFalse(downloader.isInitialized());

		// The builder registers the same injector singleton again, so the instance from before
		// finalization is back in slot 7.
		ObjectManagerHelper.Builder.create(app, helper, 3).prepare(7);
		assertSame(broadcastManager, manager.get(7));
		assertTrue(broadcastManager.isInitialized());
	}
}
