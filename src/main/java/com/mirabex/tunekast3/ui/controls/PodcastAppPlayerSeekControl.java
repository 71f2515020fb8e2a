/*
 * Drives the episode seek bar and the elapsed and remaining time labels of the podcast app player.
 * setupView binds the views, installs the seek bar listener and sets the bar's first state from
 * the audio controller's raw context and state. After that, onMessage switches the bar on, off or
 * locked as player message codes arrive. A repeating position timer posts updatePosition to the
 * player's handler so the bar follows playback. A separate counting timer, started by
 * handleRewindForward, steps a private position and updates only the labels until the press ends,
 * and stopAutoRefreshSeekBar, guarded by this object's monitor, keeps the position timer from
 * moving the bar meanwhile.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastAppPlayerSeekControl extends UiControl {
    /**
     * Milliseconds between position refreshes; the first refresh runs with no delay.
     */
    public static final int TIMER_PERIOD = 1000;
    /**
     * Milliseconds between counting steps, so currentDelta is added once per second while a rewind
     * or forward press is held.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private SeekBar seekBar;
    private Timer positionTimer;
    private Timer countingTimer;
    /**
     * Amount added to currentPosition on each counting tick, in milliseconds; its sign sets the
     * direction, so -15000 moves back 15 seconds for each second held.
     */
    private int currentDelta;
    /**
     * Position in milliseconds that is stepped during a held rewind or forward press; it is read
     * from the audio controller on press and handed to tryToSeekOn on release.
     */
    private int currentPosition;
    /**
     * Set by message 802 and cleared by 803 through lockSeekBar.
     */
    private boolean isLockedForAd = false;

    /**
     * When true, updatePosition leaves the bar where it is, so the position timer does not
     * overwrite a rewind or forward in progress; it is read and written only inside synchronized
     * blocks.
     */
    private boolean stopAutoRefreshSeekBar = false;

    public PodcastAppPlayerSeekControl(UiController player, int controlId) {
        super(player, controlId);
    }

    @Override
    public void initialize() {
        //Do nothing
    }

    /**
     * Binds the views and sizes, then sets the first state. The bar is enabled only if the player
     * has a current episode, the audio service context is this player's and the raw state is 1 or
     * 3; only state 1 also starts the position timer.
     */
    @Override
    public void setupView(UiCalculations uiCalculations, View v) {
        super.setupView(uiCalculations, v);

        PodcastAppPlayer podcastPlayer = (PodcastAppPlayer) this.player;

        leftLayout = (RelativeLayout) v.findViewById(R.id.player_left_text_controls_layout);
        rightLayout = (RelativeLayout) v.findViewById(R.id.player_right_text_controls_layout);

        startTimeLayout = (RelativeLayout) v.findViewById(R.id.player_left_timer_layout);
        startTimeTextView = (TextView) v.findViewById(R.id.player_left_timer_text_view);

        endTimeLayout = (RelativeLayout) v.findViewById(R.id.player_right_timer_layout);
        endTimeTextView = (TextView) v.findViewById(R.id.player_right_timer_text_view);

        this.seekBar = (SeekBar) v.findViewById(R.id.player_podcast_app_progress_bar);

        uiCalculations.setup(R.id.player_progress_bar, seekBar);

        uiCalculations.setup(R.id.ui_podcast_seek_controls_height, leftLayout);
        uiCalculations.setup(R.id.ui_podcast_seek_controls_height, rightLayout);
        uiCalculations.setup(R.id.ui_main_player_button_left_margin, startTimeLayout);
        uiCalculations.setup(R.id.ui_main_player_button_right_margin, endTimeLayout);
        uiCalculations.setup(R.id.ui_main_player_button_left_margin, endTimeLayout);

        // Listeners go on before the first state is applied, so progress changes made by
        // changeSeekEnabled also pass through onProgressChanged.
        setListeners();

        if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
            int context = this.player.getAudioController().getRawAudioServiceContext();
            if (this.player.isMyContext(context)) {
                int state = this.player.getAudioController().getRawAudioServiceState();
                if (state == 1
                        || state == 3) {
                    changeSeekEnabled(true);
                    if (state == 1) {
                        startPositionTimer();
                    }
                } else {
                    changeSeekEnabled(false);
                }
            } else {
                changeSeekEnabled(false);
            }
        } else {
            changeSeekEnabled(false);
        }
    }

    /**
     * Dragging only updates the labels; the seek is sent once on release, only if an episode is
     * playing, and it uses the bar's progress as milliseconds because max holds the episode
     * duration.
     */
    private void setListeners() {
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player.getAudioController().isEpisodePlaying()) {
                    player.getAudioController().seekPlayingPosition(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Reads the bar's own progress and max instead of the arguments, so the labels follow
            // both user drags and setProgress calls from updatePosition.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setPositionForText(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Seeks to pos milliseconds only when the audio controller reports an episode or podcast-app
     * source and its raw state is 1 or 3; in every other case the request is logged and dropped.
     */
    public void tryToSeekOn(int pos) {
        LogFactory.get().i(PodcastPlayerSeekControl.class, "Trying to seek to " + pos);

        if (player.getAudioController().isEpisodeOrPodcastApp()) {
            int state = player.getAudioController().getRawAudioServiceState();

            if (state == 1
                    || state == 3) {

                player.getAudioController().seekPlayingPosition(pos);
            }
        }
    }

    /**
     * Shows pos as elapsed m:ss and duration minus pos as remaining m:ss, cut to whole seconds.
     * For example, pos 75500 and duration 200000 give 1:15 and 2:04; minutes are never folded into
     * hours.
     */
    private void setPositionForText(int pos, int duration) {
        String startTime = String.format("%d:%02d", (pos / 1000) / 60, (pos / 1000) % 60);
        String endTime = String.format("%d:%02d", ((duration - pos) / 1000) / 60, ((duration - pos) / 1000) % 60);

        startTimeTextView.setText(startTime);
        endTimeTextView.setText(endTime);
    }

    /**
     * On down, this freezes the auto refresh, seeds currentPosition from the episode and starts
     * stepping by delta. On up, it stops stepping and seeks to the stepped position; on cancel, it
     * stops stepping without seeking. It returns true only for these three actions and only while
     * an episode is playing.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        boolean stopProcessing = false;
        if (player.getAudioController().isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = true;
                }
                currentDelta = delta;
                currentPosition = player.getAudioController().getEpisodePosition();
                startCountingTimer();
                stopProcessing = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                tryToSeekOn(currentPosition);
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = false;
                }
                stopProcessing = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = false;
                }
                stopProcessing = true;
            }
        }
        return stopProcessing;
    }

    /**
     * Enabling reads position and duration from the audio controller and sets max before progress,
     * because SeekBar clamps progress to the current max. Disabling hides the labels and zeroes
     * progress, secondary progress and max.
     */
    private void changeSeekEnabled(boolean bEnabled) {
        if (bEnabled) {
            int pos = player.getAudioController().getEpisodePosition();
            int duration = player.getAudioController().getEpisodeDuration();

            setPositionForText(pos, duration);

            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            seekBar.setMax(duration);
            seekBar.setProgress(pos);
            // Secondary progress starts at 0 here; hideLoadingProgress later fills it to max.
            seekBar.setSecondaryProgress(0);
        } else {
            startTimeTextView.setVisibility(View.GONE);
            endTimeTextView.setVisibility(View.GONE);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            seekBar.setMax(0);
        }
    }


    /**
     * Copies the flag under the monitor, then moves the bar to the episode position unless a
     * rewind or forward press is active. The resulting progress change updates the labels through
     * the listener.
     */
    private void updatePosition() {
        int pos = player.getAudioController().getEpisodePosition();

        boolean localStopAutoRefreshSeekBar;
        synchronized (this) {
            localStopAutoRefreshSeekBar = this.stopAutoRefreshSeekBar;
        }

        if (!localStopAutoRefreshSeekBar) {
            seekBar.setProgress(pos);
        }
    }

    /**
     * Replaces any running position timer so that only one exists. The timer thread only posts to
     * the player's handler, so updatePosition and its view changes run on that handler's thread.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        player.getHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePosition();
                                    }
                                }
                        );
                    }
                }, 0, TIMER_PERIOD
        );
    }

    /**
     * Does nothing when no position timer is running; otherwise it cancels the timer and drops the
     * reference so a later start creates a new one.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Each tick runs on the player's handler. It adds currentDelta, clamps the result to 0 through
     * duration minus 1000 and shows it only in the labels; the bar and playback stay untouched
     * until release. For example, 5000 with delta -10000 becomes 0, and 55000 with delta 10000 and
     * duration 60000 becomes 59000.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        player.getHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        currentPosition += currentDelta;
                                        if (currentPosition < 0) {
                                            currentPosition = 0;
                                        }
                                        int duration = player.getAudioController().getEpisodeDuration();
                                        if (currentPosition > duration - 1000) {
                                            currentPosition = duration - 1000;
                                        }
                                        setPositionForText(currentPosition, duration);
                                    }
                                }
                        );
                    }
                }, 0, COUNTING_TIMER_PERIOD
        );
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * true hides the texts and disables the bar; false shows them and enables it. onMessage skips
     * changeSeekEnabled while the flag is set, so this state is not overwritten.
     */
    private void lockSeekBar(boolean lock) {
        if (this.isLockedForAd != lock)
            this.isLockedForAd = lock;
        // Unlike changeSeekEnabled, this keeps progress and max, so unlocking shows the bar at its
        // last position.
        if (!isLockedForAd) {
            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
        } else {
            startTimeTextView.setVisibility(View.GONE);
            endTimeTextView.setVisibility(View.GONE);
            seekBar.setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "podcast play control";
    }

    /**
     * Dispatches on content alone and ignores target and extras. Codes 10 and 25 enable the bar,
     * start the position timer and refresh at once; 20 enables the bar and stops the timer; 30
     * disables it and stops the timer; 50 disables it but leaves the timer running. Every code
     * except 802 and 803 acts only when the player has a current episode.
     */
    @Override
    public void onMessage(int target, int content, Bundle extras) {
        PodcastAppPlayer podcastPlayer = (PodcastAppPlayer) this.player;
        switch (content) {
            case 10:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    // Max is set even while locked, so the bar keeps the correct range when
                    // changeSeekEnabled is skipped.
                    int duration = player.getAudioController().getEpisodeDuration();
                    seekBar.setSecondaryProgress(0);
                    seekBar.setMax(duration);

                    if (!isLockedForAd) {
                        changeSeekEnabled(true);
                    }

                    startPositionTimer();
                    updatePosition();
                }
                break;
            case 20:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    if (!isLockedForAd)
                        changeSeekEnabled(true);
                    stopPositionTimer();
                }
                break;
            case 30:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    changeSeekEnabled(false);
                    stopPositionTimer();
                }
                break;
            case 50:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    changeSeekEnabled(false);
                }
                break;
            case 25:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    if (!isLockedForAd)
                        changeSeekEnabled(true);
                    startPositionTimer();
                    updatePosition();
                }
                break;
            case 802:
                lockSeekBar(true);
                break;
            case 803:
                lockSeekBar(false);
                break;
        }
    }

    /**
     * Cancels the position timer when this object is finalized.
     */
    public void finalize() {
        super.finalize();
        stopPositionTimer();
    }


    /**
     * Maps labels to the views this control owns; the left and right text control layouts are not
     * included.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<>();
        views.put("seek bar", seekBar);
        views.put("start time text", startTimeTextView);
        views.put("end time text", endTimeTextView);
        views.put("start time layout", startTimeLayout);
        views.put("end time layout", endTimeLayout);
        return views;
    }

    /**
     * Fills secondary progress to the current max; changeSeekEnabled and message 10 reset it to 0.
     */
    public void hideLoadingProgress() {
        seekBar.setSecondaryProgress(seekBar.getMax());
    }

}
