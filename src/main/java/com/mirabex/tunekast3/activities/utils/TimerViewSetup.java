package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Keeps the main screen's timer strip up to date: the time left on the sleep (shutdown) timer in
 * minutes and seconds, or the hours and minutes left until the alarm starts the app. It runs again
 * every second while a timer is set and hides the strip when none is. When the sleep timer runs
 * out, the playing audio stops and the timer is cleared. Each post of it starts a new chain and
 * ends the chain already running.
 */
public class TimerViewSetup implements Runnable {

	private static final long PERIOD = 1000;

	private MainActivity mainActivity;
	private int chain = 0;

	public TimerViewSetup(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		final int current = ++chain;
		AlarmSetup alarmSetup = mainActivity.getAlarmSetup();
		if (alarmSetup == null) {
			return;
		}
		String label = null;
		String hint = null;
		String timer = null;

		Calendar now = Calendar.getInstance();
		if (alarmSetup.getShutdownDelay() != -1
				&& now.getTimeInMillis() - alarmSetup.getShutdownSetTime() >= alarmSetup.getShutdownDelay()) {
			mainActivity.getAudioServiceController().stopAnyAudio();
			alarmSetup.setShutdownDelay(-1);
			mainActivity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
		}
		if (alarmSetup.getShutdownDelay() != -1) {
			long left = alarmSetup.getShutdownDelay() - (now.getTimeInMillis() - alarmSetup.getShutdownSetTime());
			int seconds = (int) (Math.max(left, 0) / 1000);
			timer = String.format(mainActivity.getString(R.string.main_timer_shutdown_timer), seconds / 60, seconds % 60);
			hint = mainActivity.getString(R.string.main_timer_shutdown_hint);
			label = mainActivity.getString(R.string.main_timer_shutdown_label);
		}
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			Calendar alarm = Calendar.getInstance();
			alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
			if (now.after(alarm)) {
				alarm.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Started minutes are counted as whole ones, as on the first showing of the strip.
			int minutes = (int) ((alarm.getTimeInMillis() - now.getTimeInMillis()) / 60000) + 1;
			timer = String.format(mainActivity.getString(R.string.main_timer_alarm_timer), minutes / 60, minutes % 60);
			hint = mainActivity.getString(R.string.main_timer_alarm_hint);
			label = mainActivity.getString(R.string.main_timer_alarm_label);
		}

		if (timer == null) {
			mainActivity.timerLayout.setVisibility(View.GONE);
			return;
		}
		mainActivity.timerLayout.setVisibility(View.VISIBLE);
		mainActivity.timerTextLabel.setText(label);
		mainActivity.timerTextHit.setText(hint);
		mainActivity.timerTextTimer.setText(timer);

		mainActivity.getHandlerWrapper().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (current == chain) {
					TimerViewSetup.this.run();
				}
			}
		}, PERIOD);
	}
}
