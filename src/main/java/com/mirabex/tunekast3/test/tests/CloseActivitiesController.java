/*
 * Finishes the app's activities one after another once the NEED_STOP test point arrives through
 * onCustomTest. startClosing finishes the tester's current activity and sets isClosing. From then
 * on, each activity that resumes finishes itself: a BaseAdActivity does so one second later
 * through its HandlerWrapper, and any other activity does so at once. When the last activity
 * pauses while finishing, the tester is stopped. setTester must run before startClosing or
 * onPauseFinishing, because both read the tester field.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.utils.ActivityControllerTester;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;

public class CloseActivitiesController implements ActivityControllerTester.TestActivityController {

	private ActivityControllerTester tester;

	/**
	 * Nothing in this class resets the flag, so once closing starts every activity resumed later
	 * is also finished.
	 */
	private boolean isClosing = false;

	public void startClosing() {
		if (tester.getCurrentActivity() != null) {
			isClosing = true;
			LogFactory.get().i(CloseActivitiesController.class, "Start closing");
			CustomToast.showToast(tester.getCurrentActivity(), "Start close all activities");
			tester.getCurrentActivity().finish();
		} else {
			// Without a current activity there is nothing to finish, so closing never starts and
			// isClosing stays false.
			LogFactory.get().e(CloseActivitiesController.class, "Can`t start close, tester`s current activity is null");
		}
	}

	@Override
	public void onCreate(final Activity activity, Bundle savedInstance) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onResume(final Activity activity) {

		if (isClosing) {
			LogFactory.get().e(CloseActivitiesController.class, "Auto close activity");
			if (activity instanceof BaseAdActivity) {
				((BaseAdActivity) activity).getHandlerWrapper().postDelayed(new Runnable() {

					@Override
					public void run() {
						activity.finish();
					}
				}, 1000);
			} else {
				activity.finish();
			}
		}

	}

	@Override
	public void onPauseFinishing(Activity activity, boolean isLastActivity) {
		if (isLastActivity) {
			tester.stopTest();
		}
	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void setTester(ActivityControllerTester tester) {
		this.tester = tester;
	}

	@Override
	public void onCustomTest(int testPoint, Object... args) {
		if (testPoint == TestPoint.Activity.NEED_STOP) {
			startClosing();
		}
	}

}
