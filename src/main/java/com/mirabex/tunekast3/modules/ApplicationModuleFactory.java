/*
 * Builds the Guice module list for the application and remembers it, so the same list can later be
 * named as text. createModules rebuilds the list on each call, and listModuleNames returns an
 * empty string until createModules has run. The inner module binds the factory instance itself,
 * the three image atlases under distinct names, the decoder pair and the shared singletons, and
 * provides one ImageLoader for the application.
 */
package com.mirabex.tunekast3.modules;

import android.app.Application;

import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.atlas.CurrentMasterAtlasCache;
import com.mirabex.tunekast3.utils.atlas.PodcastsPlaylistAtlasCache;
import com.mirabex.tunekast3.utils.atlas.TitlesAtlasCache;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.mirabex.tunekast3.data.DataManager;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Creates the Guice modules of the application. The injector binds this factory too, so the
 * module names can be listed in the system information.
 */
public class ApplicationModuleFactory {

	private final Application application;
	/**
	 * Filled by createModules and read by listModuleNames; it stays empty until the first
	 * createModules.
	 */
	private final List<Module> modules = new ArrayList<Module>();

	public ApplicationModuleFactory(Application application) {
		this.application = application;
	}

	/**
	 * RoboGuice's default module first, then the application module.
	 */
	public Module[] createModules() {
		// Clearing first keeps a repeated call from doubling the list and its listed names.
		modules.clear();
		modules.add(RoboGuice.newDefaultRoboModule(application));
		modules.add(new ApplicationModule());
		return modules.toArray(new Module[modules.size()]);
	}

	public String listModuleNames() {
		StringBuilder names = new StringBuilder();
		for (Module module : modules) {
			if (names.length() > 0) {
				names.append(", ");
			}
			// Only simple class names are used, so the inner module appears as
			// "ApplicationModule".
			names.append(module.getClass().getSimpleName());
		}
		return names.toString();
	}

	/**
	 * The named image atlases, the image loading pair and the objects whose state the screens and
	 * services share.
	 */
	public class ApplicationModule extends AbstractModule {

		@Override
		protected void configure() {
			// Binding the outer instance lets injected code call listModuleNames on the same list
			// that createModules filled.
			bind(ApplicationModuleFactory.class).toInstance(ApplicationModuleFactory.this);

			// The name picks the cache: an AtlasCache injected under "current_master" gets a
			// CurrentMasterAtlasCache, and an AtlasCache with no name annotation matches none of
			// these three bindings.
			bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(CurrentMasterAtlasCache.class);
			bind(AtlasCache.class).annotatedWith(Names.named("podcasts_playlist")).to(PodcastsPlaylistAtlasCache.class);
			bind(AtlasCache.class).annotatedWith(Names.named("titles")).to(TitlesAtlasCache.class);

			bind(ImageDecoder.class).to(TunekastImageDecoder.class);
			// ImageDecoder links to this binding, so both the interface and the concrete class
			// resolve to one shared TunekastImageDecoder.
			bind(TunekastImageDecoder.class).in(Singleton.class);

			bind(Config.class).in(Singleton.class);
			bind(StorageDAO.class).in(Singleton.class);
			bind(DataManager.class).in(Singleton.class);
			bind(InterstitialPreferences.class).in(Singleton.class);
			bind(AdSyncController.class).in(Singleton.class);
			bind(TrafficHelper.class).in(Singleton.class);
			bind(LocationProvider.class).in(Singleton.class);
		}

		@Provides
		@Singleton
		ImageLoader provideImageLoader() {
			// Marked @Singleton, so every injected ImageLoader is this one instance built on the
			// application.
			return new ImageLoader(application);
		}
	}
}
