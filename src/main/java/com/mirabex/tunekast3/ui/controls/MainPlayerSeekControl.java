/*
 * Drives the main player's seek bar, its elapsed and remaining time labels and the hold-to-skip
 * rewind and forward areas from the audio controller's state. setupView binds the views, wires the
 * listeners and enables or disables the controls from the service's current context and state, and
 * after that onMessage switches them as player messages arrive. A position timer refreshes the bar
 * once a second through the player's handler. Holding a skip area runs a separate counting timer
 * that steps a private position by 15 seconds per tick, shows it only in the labels, and seeks on
 * release. The stopAutoRefreshSeekBar flag, read under the object lock, keeps the position timer
 * off the bar during a hold.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents seek bar controls on main screen.
 * 
 */
public class MainPlayerSeekControl extends UiControl {

    /**
     * Tick period of the hold-to-skip counter in milliseconds; it is also the margin kept before
     * the episode's end when the counted position is clamped.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;
    public static final int TIMER_PERIOD = 1000;

    /**
     * Each timer is created anew on start and set to null on stop, and start and stop are
     * synchronized on this object.
     */
    private Timer positionTimer;
    private Timer countingTimer;

    private View forwardButton;
    private View rewindButton;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private RelativeLayout seekBarLayout;
    private RelativeLayout forwardLayout;
    private RelativeLayout rewindLayout;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private SeekBar seekBar;

    /**
     * Position counted during a skip hold, in milliseconds; it is seeded from the episode position
     * on press and then changed only by the counting timer's posted runnable.
     */
    private int currentPosition;
    /**
     * Step added per counting tick: 15000 for forward, -15000 for rewind.
     */
    private int currentDelta;

    /**
     * Set by lockSeekBar on messages 802 and 803; while true, messages 10, 20 and 25 do not
     * re-enable the controls, while 40 calls changeSeekEnabled(true) regardless.
     */
    private boolean isLockedForAd = false;

    /**
     * When true, updatePosition leaves the bar alone; it is set on a skip press and cleared on
     * release or cancel, always under the object lock because posted timer runnables read it.
     */
    private boolean stopAutoRefreshSeekBar = false;

    /**
     * @see {@link UiControl#UiControl(UiController, int)}
     */
    public MainPlayerSeekControl(UiController player, int id) {
        super(player, id);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mirabex.tunekast3.ui.UiControl#initialize()
     */
    @Override public void initialize() {
    }

    /**
     * 
     * @see com.mirabex.tunekast3.ui.UiControl#setupView(com.mirabex.tunekast3.utils.calculations.UiCalculations, android.view.View)
     */
    @Override public void setupView(final UiCalculations calc, View rootView) {
        super.setupView(calc, rootView);

        leftLayout = (RelativeLayout) rootView.findViewById(R.id.player_left_text_controls_layout);
        rightLayout = (RelativeLayout) rootView.findViewById(R.id.player_right_text_controls_layout);
        startTimeLayout = (RelativeLayout) rootView.findViewById(R.id.player_left_timer_layout);
        startTimeTextView = (TextView) rootView.findViewById(R.id.player_left_timer_text_view);
        endTimeLayout = (RelativeLayout) rootView.findViewById(R.id.player_right_timer_layout);
        endTimeTextView = (TextView) rootView.findViewById(R.id.player_right_timer_text_view);
        seekBarLayout = (RelativeLayout) rootView.findViewById(R.id.player_progress_layout);
        seekBar = (SeekBar) rootView.findViewById(R.id.player_progress_bar);
        forwardLayout = (RelativeLayout) rootView.findViewById(R.id.player_right_rewind_layout);
        forwardButton = rootView.findViewById(R.id.player_right_rewind_image_view);
        // The skip images start hidden and only their layouts are shown, but both share one touch
        // listener, so the layout area alone handles the hold.
        forwardButton.setVisibility(View.GONE);
        rewindLayout = (RelativeLayout) rootView.findViewById(R.id.player_left_rewind_layout);
        rewindButton = rootView.findViewById(R.id.player_left_rewind_image_view);
        rewindButton.setVisibility(View.GONE);

        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        startTimeLayout.setVisibility(View.VISIBLE);
        endTimeLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        forwardLayout.setVisibility(View.VISIBLE);
        rewindLayout.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.VISIBLE);

        calc.setup(R.id.player_progress_bar, seekBar);
        calc.setup(R.id.ui_podcast_seek_controls_height, leftLayout);
        calc.setup(R.id.ui_podcast_seek_controls_height, rightLayout);
        calc.setup(R.id.ui_main_player_button_left_margin, startTimeLayout);
        calc.setup(R.id.ui_main_player_button_right_margin, endTimeLayout);
        calc.setup(R.id.ui_podcast_player_skip_button, rewindButton);
        calc.setup(R.id.ui_podcast_player_skip_button, rewindButton);
        calc.setup(R.id.ui_podcast_player_skip_button, forwardLayout);
        calc.setup(R.id.ui_podcast_player_skip_button, rewindLayout);
        calc.setup(R.id.ui_main_player_button_left_margin, rewindLayout);
        calc.setup(R.id.ui_main_player_button_right_margin, forwardLayout);

        // Must run after the lookups above, since setListeners dereferences every view field.
        setListeners();

        // The initial state is read only when the service's context belongs to this player; any
        // other context leaves the controls disabled.
        int serviceContext = player.getAudioController().getRawAudioServiceContext();

        if (player.isMyContext(serviceContext)) {
            int state = player.getAudioController().getRawAudioServiceState();
            // states 1 and 3 allow seeking, the position timer runs only in state 1
            if (state == 1 || state == 3) {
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
    }

    private void setListeners() {
        // Shared by the forward image and its layout. A press acts only when the view is enabled
        // and the same episode is playing; otherwise it returns false and leaves the touch
        // unconsumed. Other actions are always passed on.
        View.OnTouchListener forward = new View.OnTouchListener() {

            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN
                    || (v.isEnabled() && player.getAudioController().isEpisodeSame()
                    && player.getAudioController().isEpisodePlaying())) {
                    // Each counting tick adds this 15000 ms to the counted position.
                    return handleRewindForward(event, 15000);
                }
                return false;
            }
        };

        forwardButton.setOnTouchListener(forward);
        forwardLayout.setOnTouchListener(forward);

        View.OnTouchListener rewind = new View.OnTouchListener() {

            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN
                    || (v.isEnabled() && player.getAudioController().isEpisodeSame()
                    && player.getAudioController().isEpisodePlaying())) {
                    return handleRewindForward(event, -15000);
                }
                return false;
            }
        };

        rewindButton.setOnTouchListener(rewind);
        rewindLayout.setOnTouchListener(rewind);

        // Dragging only updates the labels; the seek itself happens once, when the finger lifts,
        // and only while an episode is playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (player.getAudioController().isEpisodePlaying()) {
                    player.getAudioController().seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the bar's own progress and max, so programmatic setProgress calls from
                // updatePosition and changeSeekEnabled also refresh the labels.
                setPositionForText(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Handles any rewind or forward events
     * 
     * @param event
     *            motion event
     * @param delta
     *            delta of momement
     * @return true if event processed, false otherwise
     */
    private boolean handleRewindForward(final MotionEvent event, final int delta) {
        // Press starts counting from the player's current position, release seeks to the counted
        // position while an episode is playing, and cancel drops it without seeking. Other
        // actions, and a press while no episode is playing, return false.
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (player.getAudioController().isEpisodePlaying()) {
                synchronized (MainPlayerSeekControl.this) {
                    // Without this flag, updatePosition's setProgress would fire onProgressChanged
                    // and overwrite the counted time in the labels with the real position each
                    // second.
                    stopAutoRefreshSeekBar = true;
                }
                currentDelta = delta;
                // The counting timer's first tick runs with zero delay, so the labels jump one
                // step at once: a press at 60000 ms going forward shows 1:15 right away.
                currentPosition = player.getAudioController().getEpisodePosition();
                startCountingTimer();
                result = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Counting stops before the seek so no further ticks are scheduled.
            stopCountingTimer();
            if (player.getAudioController().isEpisodeSame()
                && player.getAudioController().isEpisodePlaying()) {
                // tryToSeekOn checks the app type and service state again before it seeks.
                tryToSeekOn(currentPosition);
            }
            synchronized (MainPlayerSeekControl.this) {
                // The flag is cleared even when no seek was made, so the bar resumes following the
                // real position.
                stopAutoRefreshSeekBar = false;
            }
            result = true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancel ends the hold the same way disabling does, without seeking.
            cancelSkipHold();
            result = true;
        }
        return result;
    }

    /**
     * Seeks only if the controller reports an episode or podcast app and the raw service state is
     * 1 or 3; otherwise the request is just logged.
     */
    public void tryToSeekOn(int seek) {
        LogFactory.get().i(MainPlayerSeekControl.class, "Trying to seek to " + seek);

        if (player.getAudioController().isEpisodeOrPodcastApp()) {
            int state = player.getAudioController().getRawAudioServiceState();
            if (state == 1 || state == 3) {
                player.getAudioController().seekPlayingPosition(seek);
            }
        }
    }

    /**
     * Set current time when player is playing to textviews
     * 
     * @param currentTime
     *            current position in player
     * @param total
     *            total time of playback
     */
    private void setPositionForText(final int currentTime, final int total) {
        // Integer division truncates toward whole seconds and minutes are not wrapped into hours:
        // currentTime 75500 and total 200000 give "1:15" and "2:04" (124 seconds left), and
        // 3725000 ms shows as "62:05".
        String startText = String.format("%d:%02d", (currentTime / 1000) / 60,
            ((currentTime / 1000) % 60));
        String endText = String.format("%d:%02d", ((total - currentTime) / 1000) / 60,
            ((total - currentTime) / 1000) % 60);
        startTimeTextView.setText(startText);
        endTimeTextView.setText(endText);
    }

    /**
     * Modifies the state of the player buttons and visibility based on currently set
     * 
     * @param isEnabled
     *            the new state of seekbar, true means player is in working state. false
     *            otherwise.
     */
    private void changeSeekEnabled(boolean isEnabled) {
        if (isEnabled) {

            // The labels are set here and then set again when setProgress fires onProgressChanged,
            // which recomputes them from the bar.
            int position = player.getAudioController().getEpisodePosition();
            int duration = player.getAudioController().getEpisodeDuration();
            setPositionForText(position, duration);
            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            // Max is set before progress because SeekBar clamps progress to the current max.
            seekBar.setMax(duration);
            seekBar.setSecondaryProgress(0);
            seekBar.setProgress(position);
            forwardLayout.setEnabled(true);
            forwardButton.setEnabled(true);
            rewindLayout.setEnabled(true);
            rewindButton.setEnabled(true);

        } else {
            // Any running hold is ended first, so the counter stops and auto-refresh is allowed
            // again.
            cancelSkipHold();
            startTimeTextView.setVisibility(View.GONE);
            endTimeTextView.setVisibility(View.GONE);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            seekBar.setMax(0);
            forwardLayout.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindLayout.setEnabled(false);
            rewindButton.setEnabled(false);

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mirabex.tunekast3.ui.UiControl#getName()
     */
    @Override public String getName() {
        return "podcast play control";
    }

    /**
     * Updates current position.
     */
    private void updatePosition() {

        // The position is read before the flag; the flag is copied under the lock and only decides
        // whether this tick writes the bar.
        int position = player.getAudioController().getEpisodePosition();
        boolean localStop = false;
        synchronized (MainPlayerSeekControl.this) {
            localStop = stopAutoRefreshSeekBar;
        }
        if (localStop == false) {
            // setProgress also refreshes the labels through the change listener.
            seekBar.setProgress(position);
        }

    }

    /**
     * Starts the timer which really updates current position.
     */
    private synchronized void startPositionTimer() {
        // Restarting replaces any running timer, so repeated start messages never leave two
        // position timers ticking.
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override public void run() {
                // The timer thread only posts; updatePosition runs through the player's handler,
                // where the views are touched.
                player.getHandler().post(new Runnable() {
                    @Override public void run() {
                        updatePosition();

                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    /**
     * Stops the timer which updates position.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mirabex.tunekast3.ui.UiControl#onMessage(int, int, android.os.Bundle)
     */
    @Override public void onMessage(int context, int message, Bundle extras) {
        // 10 resets max to the episode duration, enables unless ad-locked, starts the timer and
        // refreshes; 25 does the same without resetting max; 20 enables unless locked but stops
        // the timer; 30 disables and stops it; 40 enables and refreshes without touching the
        // timer; 50 only disables; 802 and 803 lock and unlock for an ad. Other messages and the
        // context argument are ignored.
        switch (message) {
            case 10:
                int duration = player.getAudioController().getEpisodeDuration();
                seekBar.setSecondaryProgress(0);
                // Max and secondary progress are updated even while ad-locked, so the bar's range
                // stays current.
                seekBar.setMax(duration);
                if (isLockedForAd == false) {
                    changeSeekEnabled(true);
                }
                startPositionTimer();
                updatePosition();
                break;
            case 20:
                if (isLockedForAd == false) {
                    changeSeekEnabled(true);
                }
                stopPositionTimer();
                break;
            case 25:
                if (isLockedForAd == false) {
                    changeSeekEnabled(true);
                }
                startPositionTimer();
                updatePosition();
                break;
            case 30:
                changeSeekEnabled(false);
                stopPositionTimer();
                break;
            case 40:
                changeSeekEnabled(true);
                updatePosition();
                break;
            case 50:
                changeSeekEnabled(false);
                break;
            case 802: {
                lockSeekBar(true);
                break;
            }
            case 803: {
                lockSeekBar(false);
                break;
            }
        }
    }

    /**
     * Switches the seek bar controls state for ad.
     */
    private void lockSeekBar(boolean lock) {
        // Unlocking re-enables the controls without re-reading position or duration, and locking
        // keeps max and progress, unlike changeSeekEnabled(false).
        if (isLockedForAd != lock) {
            isLockedForAd = lock;
        }
        if (!isLockedForAd) {
            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            forwardLayout.setEnabled(true);
            forwardButton.setEnabled(true);
            rewindLayout.setEnabled(true);
            rewindButton.setEnabled(true);
        } else {
            // A hold in progress is ended, since disabled views get no release.
            cancelSkipHold();
            startTimeTextView.setVisibility(View.GONE);
            endTimeTextView.setVisibility(View.GONE);
            seekBar.setEnabled(false);
            forwardLayout.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindLayout.setEnabled(false);
            rewindButton.setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mirabex.tunekast3.ui.UiControl#finalize()
     */
    @Override public void finalize() {
        super.finalize();
        // Stops the position timer so it no longer posts updates for this control.
        stopPositionTimer();
    }

    /**
     * Starts counting timer which updates position always while holding fast forward and rewind.
     */
    protected synchronized void startCountingTimer() {
        // Restarting replaces any running counter, so a second press never leaves two counters
        // stepping currentPosition.
        if (countingTimer != null) {
            stopCountingTimer();
        }
        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            @Override public void run() {
                player.getHandler().post(new Runnable() {
                    @Override public void run() {
                        // to have periodical timer with fixed delay we just iterate through
                        // playing progress over int.
                        currentPosition += currentDelta;

                        // Rewind clamps at zero: 5000 minus 15000 becomes 0.
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        final int duration = player.getAudioController().getEpisodeDuration();
                        // Forward clamps one tick before the end: with duration 180000, 170000
                        // plus 15000 becomes 179000.
                        if (currentPosition > (duration - COUNTING_TIMER_PERIOD)) {
                            currentPosition = (duration - COUNTING_TIMER_PERIOD);
                        }
                        // Only the labels change; the bar keeps its old progress until the release
                        // seeks.
                        setPositionForText(currentPosition, duration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    /**
     * Stops counting timer.
     */
    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Ends a held skip control without seeking, since disabled views get no release.
     */
    private void cancelSkipHold() {
        // currentPosition is left as it is, and the next press seeds it again.
        stopCountingTimer();
        synchronized (MainPlayerSeekControl.this) {
            stopAutoRefreshSeekBar = false;
        }
    }

    @Override public HashMap<String, View> listUsedViews() {
        // A new map is built on each call; its values stay null until setupView has run.
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("seek bar", seekBar);
        map.put("left layout", leftLayout);
        map.put("right layout", rightLayout);
        map.put("start time text", startTimeTextView);
        map.put("end time text", endTimeTextView);
        map.put("start time layout", startTimeLayout);
        map.put("end time layout", endTimeLayout);
        map.put("forward button", forwardButton);
        map.put("forward layout", forwardLayout);
        map.put("rewind buttonlayout", rewindButton);
        map.put("rewind layout", rewindLayout);
        return map;
    }
}
