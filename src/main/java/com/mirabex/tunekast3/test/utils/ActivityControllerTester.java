/*
 * Forwards activity life-cycle test points to a TestActivityController, counting live activities
 * and remembering the last resumed one. The first argument is taken as the activity, or null if it
 * is not one. For ON_CREATE a second argument is the saved state. Every other test point goes to
 * onCustomTest with all its arguments. The constructor hands this tester to the controller, so the
 * controller can ask for the current activity.
 */
package com.mirabex.tunekast3.test.utils;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;

/**
 * Hands the activity life-cycle test points to a TestActivityController and keeps the current activity.
 */
public class ActivityControllerTester extends SimpleTester {

	public interface TestActivityController {
		void onCreate(Activity activity, Bundle savedInstance);

		void onPause(Activity activity);

		void onResume(Activity activity);

		void onPauseFinishing(Activity activity, boolean isLastActivity);

		void onDestroy(Activity activity);

		void setTester(ActivityControllerTester tester);

		void onCustomTest(int testPoint, Object... args);
	}

	private final TestActivityController controller;
	private Activity currentActivity;
	/**
	 * Created minus destroyed activities; a count of one or less while pausing to finish tells the
	 * controller the last activity is going.
	 */
	private int liveActivities;

	public ActivityControllerTester(TestingHelper testingHelper, TestActivityController controller) {
		super(testingHelper);
		this.controller = controller;
		controller.setTester(this);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void executeTest(int testPoint, Object... args) {
		// With no arguments the activity is null, and every life-cycle call then receives null.
		Activity activity = args.length > 0 && args[0] instanceof Activity ? (Activity) args[0] : null;
		switch (testPoint) {
			case TestPoint.Activity.ON_CREATE:
				liveActivities++;
				controller.onCreate(activity, args.length > 1 ? (Bundle) args[1] : null);
				break;
			case TestPoint.Activity.ON_RESUME:
				currentActivity = activity;
				controller.onResume(activity);
				break;
			case TestPoint.Activity.ON_PAUSE:
				controller.onPause(activity);
				break;
			case TestPoint.Activity.ON_PAUSE_FINISHING:
				controller.onPauseFinishing(activity, liveActivities <= 1);
				break;
			case TestPoint.Activity.ON_DESTROY:
				liveActivities--;
				// Only the current activity is cleared, so destroying an older activity after a
				// newer one has resumed keeps the newer one.
				if (currentActivity == activity) {
					currentActivity = null;
				}
				controller.onDestroy(activity);
				break;
			default:
				controller.onCustomTest(testPoint, args);
				break;
		}
	}
}
