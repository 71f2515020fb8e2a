package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * Sets the wake-up alarm and the sleep timer. Both are kept in the stored AlarmSetup, which the
 * main screen reads for its timer strip; the alarm is scheduled through AlarmSetup.startWaitPediod
 * and checked by AlarmReceiver until its time comes.
 */
public class AlarmActivity extends BaseActivity {

    /** Sleep timer choices in minutes, in the order of R.array.screens_sleep_timer; 0 is off. */
    private static final int[] SLEEP_MINUTES = {0, 15, 30, 45, 60, 90};

    private AlarmSetup alarmSetup;

    private TimePicker timePicker;
    private CheckBox alarmCheckBox;
    private Spinner sleepSpinner;

    /**
     * Receives the scheduled alarm checks (<package>.ACTION_ON_ALARM). At the alarm time it opens
     * the alarm screen, before it schedules the next check.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            StorageDAO storageDAO = RoboGuice.getInjector(context.getApplicationContext()).getInstance(StorageDAO.class);
            AlarmSetup alarmSetup = storageDAO.restoreData(AlarmSetup.class);
            if (alarmSetup == null || !alarmSetup.isAlarmSet()) {
                LogFactory.get().i(AlarmReceiver.class, "Alarm check: no alarm set");
                return;
            }
            int hour = intent.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, alarmSetup.getAlarmHour());
            int minute = intent.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, alarmSetup.getAlarmMinute());
            long wait = AlarmSetup.getNextAlarmTime(hour, minute, null);
            if (wait == 0) {
                LogFactory.get().i(AlarmReceiver.class, "Alarm time " + hour + ":" + minute);
                alarmSetup.setAlarmPlayed(false);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                StationProfile profile = RoboGuice.getInjector(context.getApplicationContext()).getInstance(DataManager.class).getStationProfile();
                AlarmSetup.openAlarmActivity(context, profile != null ? profile.getAlarmUrl() : null, false);
                // The alarm rings again next day.
                wait = AlarmSetup.ALARM_BIG_INTERVAL;
            }
            AlarmSetup.startWaitPediod(context, hour, minute, wait, alarmSetup.getLastPendingIntentCode());
        }
    }

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_activity);

        setupHeader(R.string.screens_alarm_title);

        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        if (alarmSetup == null) {
            alarmSetup = new AlarmSetup();
        }

        timePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
        alarmCheckBox = (CheckBox) findViewById(R.id.alarm_enabled_checkbox);
        sleepSpinner = (Spinner) findViewById(R.id.alarm_sleep_spinner);

        alarmCheckBox.setChecked(alarmSetup.isAlarmSet());
        if (alarmSetup.isAlarmSet()) {
            timePicker.setCurrentHour(alarmSetup.getAlarmHour());
            timePicker.setCurrentMinute(alarmSetup.getAlarmMinute());
        }

        ArrayAdapter<CharSequence> sleepAdapter = ArrayAdapter.createFromResource(this, R.array.screens_sleep_timer,
                android.R.layout.simple_spinner_item);
        sleepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sleepSpinner.setAdapter(sleepAdapter);
        // A running sleep timer shows its choice, so a save that leaves it keeps the timer.
        for (int i = 0; i < SLEEP_MINUTES.length; i++) {
            if (SLEEP_MINUTES[i] * 60 * 1000 == alarmSetup.getShutdownDelay()) {
                sleepSpinner.setSelection(i);
            }
        }

        findViewById(R.id.alarm_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
    }

    private void save() {
        if (alarmCheckBox.isChecked()) {
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            alarmSetup.setAlarmHour(hour);
            alarmSetup.setAlarmMinute(minute);
            // The app starts one minute before the alarm.
            Calendar preStart = Calendar.getInstance();
            preStart.set(Calendar.HOUR_OF_DAY, hour);
            preStart.set(Calendar.MINUTE, minute);
            preStart.add(Calendar.MINUTE, -1);
            alarmSetup.setPreStartHour(preStart.get(Calendar.HOUR_OF_DAY));
            alarmSetup.setPreStartMinute(preStart.get(Calendar.MINUTE));
            alarmSetup.setAlarmSet(true);
            alarmSetup.setAlarmPlayed(false);
            alarmSetup.setNeedPlayRadion(true);
            AlarmSetup.startWaitPediod(this, hour, minute, AlarmSetup.getNextAlarmTime(hour, minute, null),
                    alarmSetup.getLastPendingIntentCode());
            LogFactory.get().i(AlarmActivity.class, "Alarm set at " + hour + ":" + minute);
        } else {
            // A check that finds no alarm set schedules nothing more.
            alarmSetup.setAlarmSet(false);
        }

        int sleepMinutes = SLEEP_MINUTES[sleepSpinner.getSelectedItemPosition()];
        // The running timer's own choice leaves it running from its start.
        if (sleepMinutes > 0 && sleepMinutes * 60 * 1000 != alarmSetup.getShutdownDelay()) {
            alarmSetup.setShutdownDelay(sleepMinutes * 60 * 1000);
            alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
        } else if (sleepMinutes == 0) {
            alarmSetup.setShutdownDelay(-1);
        }

        storageDAO.backupData(AlarmSetup.class, alarmSetup);
    }
}
