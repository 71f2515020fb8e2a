/*
 * Robolectric tests of the alarm screens that go through the injector's StorageDAO, which backs up
 * and restores an AlarmSetup by its class. The first test fills the form, saves, and reads back
 * both the stored setup and the next alarm scheduled with AlarmManager. The second stores a
 * running sleep timer before the screen opens and checks that saving only the alarm leaves that
 * timer as it was. The third stores an armed setup, opens the ringing screen through
 * AlarmSetup.openAlarmActivity, and checks that stopping it marks the alarm as played.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import roboguice.RoboGuice;

/**
 * Setting the alarm and the sleep timer from the main screen, and the alarm going off.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * This one application object supplies the injector, the system services and the shadow that
     * records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsTheAlarmAndTheSleepTimer() {
        // setup() takes the activity through create, start and resume, so the views exist before
        // the form is touched.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class)).setup().get();
        ((CheckBox) activity.findViewById(R.id.alarm_enabled_checkbox)).setChecked(true);
        TimePicker picker = (TimePicker) activity.findViewById(R.id.alarm_time_picker);
        // With the alarm at 7:00, the stored pre-start time is expected to be 6:59, one minute
        // earlier.
        picker.setCurrentHour(7);
        picker.setCurrentMinute(0);
        ((Spinner) activity.findViewById(R.id.alarm_sleep_spinner)).setSelection(2);
        activity.findViewById(R.id.alarm_save_button).performClick();
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());

        AlarmSetup stored = RoboGuice.getInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
        assertTrue(stored.isAlarmSet());
        assertEquals(7, stored.getAlarmHour());
        assertEquals(6, stored.getPreStartHour());
        assertEquals(59, stored.getPreStartMinute());
        // The shutdown delay is kept in milliseconds.
        assertEquals(30 * 60 * 1000, stored.getShutdownDelay());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The saved intent inside the pending intent of the next scheduled alarm carries the
        // action and the alarm hour extra.
        Intent check = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.mirabex.KZENFM.ACTION_ON_ALARM", check.getAction());
        assertEquals(7, check.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));
    }

    @Test
    public void savingOnlyTheAlarmKeepsTheRunningSleepTimer() {
        // The running timer is stored before the activity is built, so the screen finds it when it
        // opens.
        AlarmSetup running = new AlarmSetup();
        running.setShutdownDelay(15 * 60 * 1000);
        // The set time 1000 must come back unchanged, which shows the save kept the running timer
        // instead of restarting it.
        running.setShutdownSetTime(1000L);
        StorageDAO storage = RoboGuice.getInjector(app).getInstance(StorageDAO.class);
        storage.backupData(AlarmSetup.class, running);

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class)).setup().get();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.alarm_sleep_spinner)).getSelectedItemPosition());
        ((CheckBox) activity.findViewById(R.id.alarm_enabled_checkbox)).setChecked(true);
        // Only the checkbox has changed; the spinner is left where the stored delay put it.
        activity.findViewById(R.id.alarm_save_button).performClick();

        AlarmSetup stored = storage.restoreData(AlarmSetup.class);
        assertTrue(stored.isAlarmSet());
        assertEquals(15 * 60 * 1000, stored.getShutdownDelay());
        assertEquals(1000L, stored.getShutdownSetTime());
    }

    @Test
    public void theAlarmRingsUntilStopped() {
        AlarmSetup alarmSetup = new AlarmSetup();
        alarmSetup.setAlarmSet(true);
        RoboGuice.getInjector(app).getInstance(StorageDAO.class).backupData(AlarmSetup.class, alarmSetup);
        // Flags the app as running before the call below, the case the comment there describes.
        MirabexAppUtils.setRunningInstance(app, true);

        // As AlarmReceiver and MainActivity.runAlarm open it while the app runs.
        AlarmSetup.openAlarmActivity(app, "http://127.0.0.1/alarm.mp3", false);

        // The shadow records the start instead of launching the screen, so it is built by hand
        // below.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivatedAlarmActivity.class.getName(), started.getComponent().getClassName());

        // Building from the recorded intent gives the ringing screen the same extras that
        // openAlarmActivity put in.
        ActivatedAlarmActivity ringing = Robolectric.buildActivity(ActivatedAlarmActivity.class, started).setup().get();
        ringing.findViewById(R.id.activated_alarm_stop).performClick();
        assertTrue(ringing.isFinishing());
        AlarmSetup stored = RoboGuice.getInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
        // Stopping the alarm writes the played flag back through StorageDAO.
        assertTrue(stored.isAlarmPlayed());
    }
}
