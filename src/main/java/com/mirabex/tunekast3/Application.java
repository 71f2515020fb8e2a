package com.mirabex.tunekast3;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Injector;
import com.google.inject.Stage;

import roboguice.RoboGuice;

/**
 * The application class named in the manifest. It builds the RoboGuice injector with the app's
 * modules and names the media service's broadcast actions after the application id.
 */
public class Application extends android.app.Application {

	/**
	 * While false, the menu key opens and closes the main menu.
	 */
	public static boolean DEBUG_LOG = BuildConfig.DEBUG;

	/**
	 * Whether a collected log also carries a heap dump.
	 */
	public static boolean WRITE_HPROF = false;

	static {
		// No annotation database is generated for this app, so RoboGuice works by reflection.
		RoboGuice.setUseAnnotationDatabases(false);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The action names of the audio service must exist before any receiver is registered.
		MediaPlayerService.initializeStaticValues(BuildConfig.APPLICATION_ID);

		ApplicationModuleFactory factory = new ApplicationModuleFactory(this);
		// Singletons are made on first use: made while the injector is still being built, those
		// that inject members through RoboGuice (ParserFactory's parsers) would get a second injector.
		Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(this, Stage.DEVELOPMENT,
				factory.createModules());

		LogFactory.get().i(Application.class, "Modules initialized: " + factory.listModuleNames());
		injector.getInstance(TestingHelper.class).test(502, this, factory);
	}
}
