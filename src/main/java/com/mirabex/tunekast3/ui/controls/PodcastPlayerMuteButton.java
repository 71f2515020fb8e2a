/*
 * Shows a mute toggle whose icon follows the audio controller's volume. setupView seeds the muted
 * flag and the level to restore from the current volume. It then binds one click listener to both
 * the icon and its layout; a click either saves the level and sets volume 0, or restores the saved
 * level. A timer started by message 301 and stopped by message 300 (both in category 0) resyncs
 * those fields once a second with volume changes made elsewhere. The click handler and the timer's
 * posted task both lock on the control instance and both end by redrawing the icon through
 * checkMute.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastPlayerMuteButton extends UiControl {

    private RelativeLayout layout;
    private ImageView button;
    /**
     * Level restored on unmute; the click handler and the timer task only write it while holding
     * the instance lock.
     */
    private volatile int beforeMuteSoundLevel;
    boolean isMute;
    private Timer audioUpdateTimer;

    public PodcastPlayerMuteButton(UiController player, int controlId) {
        super(player, controlId);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, android.view.View parent) {
        super.setupView(uiCalculations, parent);
        layout = (RelativeLayout) parent.findViewById(R.id.player_mute_layout);
        button = (ImageView) parent.findViewById(R.id.player_mute_image_view);

        // Both fields come from the same volume, so a control created while silent starts muted
        // with a restore level of 0. Its first click then sets volume 0 again and stays muted
        // until the volume is raised elsewhere.
        isMute = player.getAudioController().getVolume() == 0;
        beforeMuteSoundLevel = player.getAudioController().getVolume();

        View.OnClickListener muteButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (PodcastPlayerMuteButton.this) {
                    // Example: at volume 7 and not muted, a click stores 7, sets 0 and marks
                    // muted. The next click takes the else branch and sets 7 back. The flag only
                    // clears when the restored level is above 0.
                    if (!isMute && player.getAudioController().getVolume() > 0) {
                        beforeMuteSoundLevel = player.getAudioController().getVolume();
                        player.getAudioController().setVolume(0);
                        isMute = true;
                    } else {
                        player.getAudioController().setVolume(beforeMuteSoundLevel);
                        if (beforeMuteSoundLevel > 0)
                            isMute = false;
                    }
                }
                checkMute();
            }
        };

        button.setOnClickListener(muteButtonListener);
        layout.setOnClickListener(muteButtonListener);

        layout.setVisibility(View.VISIBLE);

        uiCalculations.setup(R.id.ui_main_player_button_size_little_bit_larger, button);
        uiCalculations.setup(R.id.ui_main_player_button_right_margin, layout);
        uiCalculations.setup(R.id.ui_main_player_button_layout_width_little_bit_larger, layout);

        checkMute();
    }

    @Override
    public String getName() {
        return "Volume controller";
    }

    @Override
    public void onMessage(int category, int message, android.os.Bundle data) {
        super.onMessage(category, message, data);
        if (category == 0) {
            switch (message) {
                case 300:
                    cancelVolumeUpdateTimer();
                    break;
                case 301:
                    startVolumeUpdateTimer();
                    break;
            }
        }
    }

    private void startVolumeUpdateTimer() {
        // Cancelling first means a repeated 301 replaces the running timer instead of adding a
        // second one, so the null check below passes each time.
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            // First run is immediate, then it repeats every 1000 ms until cancelVolumeUpdateTimer
            // is called.
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread; posting to the player's
                    // handler moves the field updates and the icon change onto the handler's
                    // thread.
                    player.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PodcastPlayerMuteButton.this) {
                                int volume = player.getAudioController().getVolume();
                                // When the volume reaches 0 outside this control, the restore
                                // level also becomes 0, so a click while muted cannot bring sound
                                // back. Any nonzero volume becomes the new restore level.
                                if (volume == 0) {
                                    if (!isMute) {
                                        beforeMuteSoundLevel = 0;
                                        isMute = true;
                                    }
                                } else {
                                    if (isMute) {
                                        isMute = false;
                                    }
                                    beforeMuteSoundLevel = player.getAudioController().getVolume();
                                }
                            }
                            checkMute();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    private void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    /**
     * The icon follows the actual volume rather than the isMute flag, so it matches what is heard
     * even when the flag lags behind.
     */
    private void checkMute() {
        if (player.getAudioController().getVolume() == 0) {
            button.setImageResource(R.drawable.mute_button_selector);
        } else {
            button.setImageResource(R.drawable.speaker_button_selector);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> list = new HashMap<String, View>();
        list.put("layout", layout);
        list.put("button", button);
        return list;
    }
}
