package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.utils.ActivityControllerTester;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Entry of the in-app test harness. The code reports test points through test() and lets data
 * pass through prepareTestData(); both go to the active testers, in the order they were added.
 * With no tester active, data passes unchanged and test() does nothing, save for the testing
 * block (shown while FEATURE_TEST_BLOCK is on), to which the helper adds an item that starts each
 * tester.
 */
@Singleton
public class TestingHelper {

	public static final int FEATURE_TEST_BLOCK = 1;
	public static final int FEATURE_USE_TEST_URI_SCHEME = 2;
	public static final int FEATURE_USE_DEV1_STATION = 3;
	public static final int FEATURE_USE_HTTP_IN_REQUESTS = 4;
	public static final int FEATURE_FAKE_LOCATION = 5;

	/**
	 * Coordinates used in place of the device location while FEATURE_FAKE_LOCATION is on.
	 */
	public static final String FAKE_LATITUDE = "40.7128";
	public static final String FAKE_LONNGITUDE = "-74.0060";

	/**
	 * Test URIs are answered by the testers; MirabexHttpUtils reads their "point" parameter.
	 */
	public static final String TEST_URI_PREFIX = "tktest://point/?point=";

	/**
	 * The testers the testing block starts, created by class name (like BlockFactory loads the
	 * TestingBlock) through their uniform constructors (TestingHelper, Context) or (TestingHelper);
	 * a TestActivityController is wrapped in an ActivityControllerTester.
	 */
	private static final String[] TESTERS = {
			"com.mirabex.tunekast3.test.tests.AutoMusicServiceTester",
			"com.mirabex.tunekast3.test.tests.TestAutoUiController",
			"com.mirabex.tunekast3.test.tests.ListHttpHeadersTest",
			"com.mirabex.tunekast3.test.tests.PlaylistDataTester",
			"com.mirabex.tunekast3.test.tests.ShareTester",
			"com.mirabex.tunekast3.test.tests.SliderOrPodcastAppTetser",
			"com.mirabex.tunekast3.test.tests.VerticalUiTester",
			"com.mirabex.tunekast3.test.tests.CloseActivitiesController"};

	private final ArrayList<Tester> testers = new ArrayList<Tester>();
	private final Set<Integer> features = new HashSet<Integer>();
	/** Told when the testing block has started a tester (the block shows the testers' items). */
	private Runnable testersListener;
	/** The args of the app-start point, which a tester added later gets as if it had been there. */
	private Object[] appStartArgs;

	public synchronized void addTester(Tester tester) {
		testers.add(tester);
		tester.startTest();
		if (appStartArgs != null) {
			tester.executeTest(TestPoint.Application.TEST_MODULE_INITIALIZED, appStartArgs);
		}
	}

	public void setTestersListener(Runnable listener) {
		testersListener = listener;
	}

	public synchronized void removeTester(Tester tester) {
		if (testers.remove(tester)) {
			tester.stopTest();
		}
	}

	public Tester createTester(String className, Context context) throws Exception {
		Class<?> type = Class.forName(className);
		if (ActivityControllerTester.TestActivityController.class.isAssignableFrom(type)) {
			return new ActivityControllerTester(this, (ActivityControllerTester.TestActivityController) type.newInstance());
		}
		try {
			return (Tester) type.getConstructor(TestingHelper.class, Context.class).newInstance(this, context);
		} catch (NoSuchMethodException e) {
			return (Tester) type.getConstructor(TestingHelper.class).newInstance(this);
		}
	}

	/**
	 * Adds a "Start" item per tester to the testing block (args of point 5411: the block, its
	 * layout, a handler) and returns the block's line count. The block is reached by name, as
	 * BlockFactory loads it, so this helper does not depend on the vertical UI.
	 */
	private int createStartItems(int items, Object block, LinearLayout owner) {
		final Context context = owner.getContext().getApplicationContext();
		try {
			Method createItem = block.getClass().getMethod("createTestingItem", LinearLayout.class, String.class, Runnable.class);
			for (final String className : TESTERS) {
				createItem.invoke(block, owner, "Start " + className.substring(className.lastIndexOf('.') + 1), new Runnable() {
					@Override
					public void run() {
						try {
							addTester(createTester(className, context));
							testersListener.run();
						} catch (Exception e) {
							LogFactory.get().e(TestingHelper.class, "can't start tester " + className, e);
						}
					}
				});
				items++;
			}
		} catch (Exception e) {
			LogFactory.get().e(TestingHelper.class, "can't add the testers to the testing block", e);
		}
		return items;
	}

	private synchronized Tester[] activeTesters() {
		return testers.toArray(new Tester[testers.size()]);
	}

	/**
	 * Hands the data to each active tester, which may replace it.
	 */
	@SuppressWarnings("unchecked")
	public <T> T prepareTestData(int point, T data, Object... args) {
		Object result = data;
		if (point == TestPoint.TestMainActivity.TEST_BOCK_CREATE_ITEMS) {
			result = createStartItems((Integer) result, args[0], (LinearLayout) args[1]);
		}
		for (Tester tester : activeTesters()) {
			result = tester.prepareTestData(point, result, args);
		}
		return (T) result;
	}

	public void test(int point, Object... args) {
		if (point == TestPoint.Application.TEST_MODULE_INITIALIZED) {
			appStartArgs = args;
		}
		for (Tester tester : activeTesters()) {
			tester.executeTest(point, args);
		}
	}

	public synchronized boolean isEnabled(int feature) {
		return features.contains(feature);
	}

	public synchronized void switchFeature(int feature, boolean enabled) {
		if (enabled) {
			features.add(feature);
		} else {
			features.remove(feature);
		}
	}

	public boolean isTestUri(String url) {
		return isEnabled(FEATURE_USE_TEST_URI_SCHEME) && url != null && url.startsWith(TEST_URI_PREFIX);
	}

	public String testUriForPoint(int point) {
		return TEST_URI_PREFIX + point;
	}
}
