/*
 * Handles the broadcast sent after the media notification is acted on by bringing the app forward.
 * When the instance counter is zero it starts MainActivity in a new task. When activities exist
 * but the resume/pause counter is not exactly one, it relaunches through SplashActivity as a
 * launcher intent. Otherwise nothing is started.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;

public class AfterNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction()
				.equalsIgnoreCase(MediaPlayerService.AFTER_NOTIFICATION_ACTION)) {
			// Shift to application
			if (BaseActivity.appActivityInstancesCounter.get() == 0) {
				Intent runIntent = new Intent();
				// NEW_TASK is required because the activity is started from a receiver's context
				// rather than from an activity.
				runIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				runIntent.setClass(context, MainActivity.class);
				context.startActivity(runIntent);
			} else if (BaseActivity.appActivityResumePauseCounter.get() != 1) {
				Intent runIntent = new Intent();
				runIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				runIntent.setClass(context, SplashActivity.class);
				// MAIN plus LAUNCHER matches the launcher's own intent, so an existing task can be
				// brought forward.
				runIntent.setAction(Intent.ACTION_MAIN);
				runIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(runIntent);
			}
		}
	}
}
