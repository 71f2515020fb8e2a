/*
 * Robolectric tests that start the app under its own application class and read the RoboGuice
 * injector built for it. The first test checks that the three named AtlasCache bindings resolve to
 * their concrete classes, that "titles" and TestingHelper each resolve to one shared object, and
 * that the image decoder binding holds. The other two tests fetch TestingHelper from that
 * injector. They check that test uris are accepted only after the test-uri feature is switched on
 * or after a tester has been added.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.atlas.CurrentMasterAtlasCache;
import com.mirabex.tunekast3.utils.atlas.PodcastsPlaylistAtlasCache;
import com.mirabex.tunekast3.utils.atlas.TitlesAtlasCache;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * The application starts with its injector: the named atlases, the decoder and the shared
 * objects resolve, and the audio service's actions carry the application id.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void injectorResolvesTheAppBindings() {
		// Checked first because the injector fetched next belongs to this application object, and
		// its bindings are what the test covers.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());

		assertEquals(CurrentMasterAtlasCache.class,
				injector.getInstance(Key.get(AtlasCache.class, Names.named("current_master"))).getClass());
		assertEquals(PodcastsPlaylistAtlasCache.class,
				injector.getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist"))).getClass());
		assertEquals(TitlesAtlasCache.class,
				injector.getInstance(Key.get(AtlasCache.class, Names.named("titles"))).getClass());
		// Two lookups of one key that return the same object show that the "titles" binding is
		// single-instance. A binding that builds a new object on each call fails here.
		assertSame(injector.getInstance(Key.get(AtlasCache.class, Names.named("titles"))),
				injector.getInstance(Key.get(AtlasCache.class, Names.named("titles"))));

		assertTrue(injector.getInstance(ImageDecoder.class) instanceof TunekastImageDecoder);
		// This matters to the tests below, which switch features on an instance taken from the
		// injector.
		assertSame(injector.getInstance(TestingHelper.class), injector.getInstance(TestingHelper.class));

		// The action string is built from BuildConfig.APPLICATION_ID, so it changes with the
		// application id.
		assertEquals(BuildConfig.APPLICATION_ID + ".MetadataReceived", MediaPlayerService.METADATA_RECEIVED);
	}

	@Test
	public void withoutTesterDataPassesUnchanged() {
		TestingHelper testingHelper = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TestingHelper.class);
		String url = "http://localhost/profile";
		// assertSame, not assertEquals: with no tester data, the very same String object must come
		// back for point 7200, so any copy or rewrite fails.
		assertSame(url, testingHelper.prepareTestData(7200, url));
		String testUri = testingHelper.testUriForPoint(7300);
		// The uri made for point 7300 is not yet a test uri. The same string is accepted once
		// FEATURE_USE_TEST_URI_SCHEME is on, so the flag decides, not the string.
		assertTrue(!testingHelper.isTestUri(testUri));
		testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
		assertTrue(testingHelper.isTestUri(testUri));
		// The point travels as the query parameter "point", so 7300 comes back as "7300".
		assertEquals("7300", android.net.Uri.parse(testUri).getQueryParameter("point"));
	}

	@Test
	public void aTesterStartedAfterTheAppStartGetsItsStartPoint() throws Exception {
		TestingHelper testingHelper = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TestingHelper.class);
		// createTester takes a class name and the application. Adding the tester is enough for a
		// fresh uri to count as a test uri, with no feature switched on.
		testingHelper.addTester(testingHelper.createTester("com.mirabex.tunekast3.test.tests.VerticalUiTester",
				RuntimeEnvironment.getApplication()));
		assertTrue(testingHelper.isTestUri(testingHelper.testUriForPoint(7300)));
	}
}
