/*
 * Drives the main screen's timer task by hand on an activity that is built but not set up, so its
 * views, handler wrapper, alarm setup and, for the run-out case, audio controller and storage are
 * put in directly. The first test reads the strip after one run and after each re-posted tick that
 * the handler wrapper runs on the main looper; the second lets the timer reach zero in a single
 * run.
 */
package com.mirabex.tunekast3.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * The main screen's timer strip shows the sleep timer's time left, again every second, and hides
 * when no timer is set; a sleep timer that runs out stops the audio and is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerViewSetupTest {

	/**
	 * getDeclaredField looks only at the given class and not its superclasses, so callers pass the
	 * class that declares each private field, BaseActivity for handlerWrapper and storageDAO.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void stripShowsTheSleepTimerLeftEverySecond() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.timerLayout = new RelativeLayout(activity);
		activity.timerTextLabel = new TextView(activity);
		activity.timerTextHit = new TextView(activity);
		activity.timerTextTimer = new TextView(activity);
		set(BaseActivity.class, activity, "handlerWrapper",
				new HandlerWrapper(activity, new Handler(Looper.getMainLooper()), (ClosableEntity) activity));
		AlarmSetup alarmSetup = new AlarmSetup();
		alarmSetup.setShutdownDelay(15 * 60 * 1000);
		// Set a minute and a half second ago: 13:59 of the 15 minutes are left.
		long setTime = Calendar.getInstance().getTimeInMillis() - 60500;
		alarmSetup.setShutdownSetTime(setTime);
		set(MainActivity.class, activity, "alarmSetup", alarmSetup);

		// 900,000 ms less 60,500 ms elapsed leaves 839,500 ms, about 13 min 59.5 s; the strip
		// shows 13:59, so part seconds are dropped.
		new TimerViewSetup(activity).run();
		assertEquals(View.VISIBLE, activity.timerLayout.getVisibility());
		assertEquals("13:59", activity.timerTextTimer.getText().toString());
		// A second later the strip shows the time left then.
		alarmSetup.setShutdownSetTime(setTime - 10000);
		// Moving the set time ten seconds earlier takes ten seconds off what is left, and idling
		// the looper for a second lets the re-posted tick run and read it, giving 13:49.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("13:49", activity.timerTextTimer.getText().toString());

		// A delay of -1 counts as no timer, the same value the run-out case stores, so the next
		// tick hides the strip.
		alarmSetup.setShutdownDelay(-1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.timerLayout.getVisibility());
	}

	@Test
	public void sleepTimerRunningOutStopsTheAudioAndIsCleared() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.timerLayout = new RelativeLayout(activity);
		// The controller's one override records the stop in this array, so the test sees the call
		// without any audio service running.
		final boolean[] stopped = {false};
		set(BaseAdActivity.class, activity, "audioServiceController", new AudioServiceController() {
			@Override
			public void stopAnyAudio() {
				stopped[0] = true;
			}
		});
		StorageDAO storageDAO = RoboGuice.getInjector(activity.getApplicationContext()).getInstance(StorageDAO.class);
		set(BaseActivity.class, activity, "storageDAO", storageDAO);
		AlarmSetup alarmSetup = new AlarmSetup();
		alarmSetup.setShutdownDelay(15 * 60 * 1000);
		// Set exactly the full delay ago, so nothing is left when run checks it and the timer runs
		// out on the first pass.
		alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis() - 15 * 60 * 1000);
		set(MainActivity.class, activity, "alarmSetup", alarmSetup);

		new TimerViewSetup(activity).run();
		assertTrue(stopped[0]);
		assertEquals(View.GONE, activity.timerLayout.getVisibility());
		// The cleared timer is written through storage, so reading it back from the same
		// StorageDAO gives a delay of -1.
		assertEquals(-1, storageDAO.restoreData(AlarmSetup.class).getShutdownDelay());
	}
}
