/*
 * Runs the ringing alarm screen. onCreate marks the stored AlarmSetup as played, silences other
 * audio, starts the looping player and posts a timeout on handlerWrapper. Stop, Back and the
 * timeout all go through stopAlarm, which releases the player, may start the radio through
 * AudioServiceController, and finishes the screen. Snooze first schedules a new check through
 * AlarmSetup.startWaitPediod, then stops without the radio.
 */
package com.mirabex.tunekast3.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The alarm going off: plays the sound of extra alarm_url over the lock screen until Stop, Snooze
 * or AlarmSetup.MAX_PLAY_ALARM_TIME. Stop wakes with the radio; Snooze rings again in five
 * minutes.
 */
public class ActivatedAlarmActivity extends BaseActivity {

    /**
     * This value is used both to compute the new time of day and as the wait in milliseconds.
     */
    private static final int SNOOZE_MINUTES = 5;

    @Inject
    private AudioServiceController audioServiceController;

    private AlarmSetup alarmSetup;
    private MediaPlayer alarmPlayer;

    /**
     * The runnable is posted in onCreate, and the isFinishing check skips it when Stop, Snooze or
     * Back has already ended the screen.
     */
    private Runnable stopByTimeout = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                stopAlarm(true);
            }
        }
    };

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
        // These flags let the alarm show over the lock screen, wake the display and keep it on
        // while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activated_alarm_activity);

        ((TextView) findViewById(R.id.activated_alarm_time)).setText(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime()));
        findViewById(R.id.activated_alarm_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm(true);
            }
        });
        findViewById(R.id.activated_alarm_snooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });

        // A missing stored setup is replaced by a default one, so the later flag reads in
        // stopAlarm and snooze always have an object.
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        if (alarmSetup == null) {
            alarmSetup = new AlarmSetup();
        }
        // Marked at once, so the main screen does not open the alarm a second time.
        alarmSetup.setAlarmPlayed(true);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        // A null or empty extra plays nothing; see playAlarm.
        playAlarm(getIntent().getStringExtra("alarm_url"));
        handlerWrapper.postDelayed(stopByTimeout, AlarmSetup.MAX_PLAY_ALARM_TIME);
    }

    private void playAlarm(String url) {
        // Other audio is stopped first so that the alarm sound is not mixed with the radio.
        audioServiceController.stopAnyAudio();
        if (TextUtils.isEmpty(url)) {
            LogFactory.get().w(ActivatedAlarmActivity.class, "No alarm url, wake with the radio");
            return;
        }
        try {
            alarmPlayer = new MediaPlayer();
            // The alarm stream makes the device's alarm volume apply, and it has to be set before
            // the player is prepared.
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // The sound loops until the player is released by Stop, Snooze, Back, the timeout or
            // onDestroy.
            alarmPlayer.setLooping(true);
            alarmPlayer.setDataSource(url);
            alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation happens without blocking the UI thread, and playback starts in
            // onPrepared. A failed setup is only logged, so the screen stays up silently until a
            // button or the timeout.
            alarmPlayer.prepareAsync();
        } catch (Exception e) {
            LogFactory.get().e(ActivatedAlarmActivity.class, "Fail to play alarm " + url, e);
        }
    }

    private void releasePlayer() {
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * The player is released before the radio may start, so the two never sound together.
     */
    private void stopAlarm(boolean playRadio) {
        releasePlayer();
        // The radio starts only when the caller asks for it and the stored setup wants it; Snooze
        // passes false.
        if (playRadio && alarmSetup.isNeedPlayRadio()) {
            audioServiceController.playRadio();
        }
        finish();
    }

    private void snooze() {
        Calendar snoozeTime = Calendar.getInstance();
        snoozeTime.add(Calendar.MINUTE, SNOOZE_MINUTES);
        // For example, at 7:58 this schedules 8:03 with a wait of 5 * 60 * 1000 = 300000 ms,
        // reusing the stored pending intent code.
        AlarmSetup.startWaitPediod(this, snoozeTime.get(Calendar.HOUR_OF_DAY), snoozeTime.get(Calendar.MINUTE),
                SNOOZE_MINUTES * 60 * 1000L, alarmSetup.getLastPendingIntentCode());
        stopAlarm(false);
    }

    @Override
    public void onBackPressed() {
        stopAlarm(true);
    }

    @Override
    protected void onDestroy() {
        // This covers the screen ending any other way, and it does nothing after stopAlarm because
        // the field is then null.
        releasePlayer();
        super.onDestroy();
    }
}
