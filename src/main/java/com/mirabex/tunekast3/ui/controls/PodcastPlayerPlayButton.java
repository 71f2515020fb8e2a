/*
 * Drives the play control, one clickable area that shows a play, stop or spinning load view and
 * starts, pauses or stops the episode. If the audio service is already bound to this player with a
 * current episode, a click acts on the service's raw state. Otherwise it stops any audio and picks
 * a video interstitial, pre-roll audio or plain playback. That choice depends on the pre-roll
 * state, the video parameters and the time since a video was last displayed. The interstitial's
 * status callbacks record the display time and start playback once the ad closes or fails, while
 * player messages switch which view is visible.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Contains logic that controls the mode of the current episode (play, pause or stop),
 * as well as pre-roll video and audio
 */

public class PodcastPlayerPlayButton extends UiControl {

    /**
     * Container of the three views; after any show method, exactly one of them is visible.
     */
    private ViewGroup buttonLayout;
    private View playButtonView;
    private View stopButtonView;
    private View loadButtonView;


    public PodcastPlayerPlayButton(UiController player, int controlId) {
        super(player, controlId);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parent) {
        super.setupView(uiCalculations, parent);

        buttonLayout = (ViewGroup) parent.findViewById(R.id.player_play_button_layout);
        playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
        stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
        loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);

        View.OnClickListener playerButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Direct control needs both the service context to belong to this player and a
                // current episode. State 0 or 3 logs an analytics event and plays, 1 pauses, 2
                // stops, and any other value does nothing.
                if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                        && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()) {
                    int state = player.getAudioController().getRawAudioServiceState();
                    switch (state) {
                        case 0:
                        case 3:
                            ((PodcastPlayer) player).getAnalyticsHelper().event("Podcast_Play");
                            player.getAudioController().playEpisode();
                            break;
                        case 1:
                            player.getAudioController().pauseEpisode();
                            break;
                        case 2:
                            player.getAudioController().stopEpisode();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any other situation, such as another player owning the service or no current
                    // episode, goes through the pre-roll selection.
                    checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }
            }
        };

        playButtonView.setOnClickListener(playerButtonListener);
        stopButtonView.setOnClickListener(playerButtonListener);
        loadButtonView.setOnClickListener(playerButtonListener);

        uiCalculations.setup(R.id.player_play_button_layout, buttonLayout);

        // The initial view uses the same checks as the click: state 1 calls showPlayButton, state
        // 2 showLoadButton, and any other state, foreign context or missing episode calls
        // showStopButton.
        if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()) {

            int state = player.getAudioController().getRawAudioServiceState();

            if (state == 1) {
                showPlayButton();
            } else if (state == 2) {
                showLoadButton();
            } else {
                showStopButton();
            }
        } else {
            showStopButton();
        }
    }

    /**
     * Decides whether enough time has passed since the stored last interstitial display. The
     * interval arrives in seconds and is compared in milliseconds. Example: an interval of 300
     * gives 300000 ms. With the last display at 1000000 and now at 1200000, the gap of 200000
     * returns false; at 1300000 the gap equals the interval and it returns true.
     */
    private boolean isItTimeToPlayPreRollVideoAudioBeforeEpisode() {
        boolean doPreRollInFact;

        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        long calendarTimeInMs = Calendar.getInstance().getTimeInMillis();
        long lastSpentTime = (Long) podcastPlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().get();
        long timeDiffIntervalSeconds = podcastPlayer.getPreRollVideoInterval();
        long timeDiffIntervalMs = timeDiffIntervalSeconds * 1000;

        doPreRollInFact = false;

        // A stored time of 0 or less returns true, and so does a stored time later than the
        // current clock. A clock moved backwards therefore cannot block pre-rolls.
        if (lastSpentTime > 0) {
            if (calendarTimeInMs >= lastSpentTime) {
                long lastSpentTimeDiff = calendarTimeInMs - lastSpentTime;
                doPreRollInFact = lastSpentTimeDiff >= timeDiffIntervalMs;
            } else {
                doPreRollInFact = true;
            }
        } else {
            doPreRollInFact = true;
        }

        return doPreRollInFact;
    }

    private void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
        boolean doAction = true;

        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        // Stopping first keeps earlier audio from overlapping the ad or the episode that starts
        // next.
        podcastPlayer.getAudioController().stopAnyAudio();

        // only states 0 (both) and 1 (one) use pre-roll logic
        if (podcastPlayer.getPreRollAudioVideoState() != 0) {
            if (podcastPlayer.getPreRollAudioVideoState() != 1) {
                doAction = false;
            }
        }

        // With video parameters and the interval elapsed, the spinner shows and an interstitial is
        // requested, and playback is then started from onAdStatusChanged rather than here. Without
        // parameters, an elapsed interval falls back to pre-roll audio; in every other case the
        // episode plays without a pre-roll URL.
        if (doAction) {
            if (podcastPlayer.getPreRollVideoParameters() != null) {
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    showLoadButton();
                    podcastPlayer.getInterstitialController().createInterstitial("episode", podcastPlayer.getEpisodeActivity(), podcastPlayer.getPreRollVideoParameters().mapParameters(), podcastPlayer.getPreRollVideoParameters().getPartnerId(), podcastPlayer.getPreRollVideoParameters().getSiteId(), new AdStatusListener() {
                        @Override
                        public int onStatusChanged(int status, Object... params) {

                            return onAdStatusChanged(status, params);
                        }
                    });
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, but it is not time for pre roll video or audio - play without of pre rolls.");

                    playEpisodeWithoutPreRollAudio();
                }
            } else {
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {

                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">. No parameters for pre roll video - try to play pre roll audio.");
                    playEpisodeWithPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and there is no Video Parameters and is not time for pre roll audio - use play without of pre rolls");
                    playEpisodeWithoutPreRollAudio();
                }
            }
        } else {
            LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, state is not ONE or BOTH - use default play without of states");
            defaultPlayNoStates();
        }
    }

    /**
     * Issues the same call as playEpisodeWithPreRollAudio, passing the player's pre-roll URL. It
     * is used when the pre-roll state is neither 0 nor 1.
     */
    private void defaultPlayNoStates() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1);
    }

    private void playEpisodeWithPreRollAudio() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1);
    }

    /**
     * Passing null as the pre-roll URL plays the download item alone.
     */
    private void playEpisodeWithoutPreRollAudio() {
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), null, 1);
    }

    /**
     * Handles interstitial callbacks; the return value is 101 for status 1 and 100 for every other
     * status. Statuses 2 and 4 fall back to playback with the pre-roll URL, 5 stores the display
     * time and 6 picks playback by pre-roll state. Any other status is only logged.
     */
    private int onAdStatusChanged(int status, Object[] params) {
        int result = 100;
        String name = Status.print(status);

        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        switch (status) {
            case 1: {
                LogFactory.get().i(PodcastPlayer.class, name + ": Video Interstitial (PodcastPlayer) received, display");

                result = 101;
                break;
            }
            case 2: {
                LogFactory.get().i(PodcastPlayer.class, "Fail to receive Video Interstitial (PodcastPlayer)");

                // On failure to receive the ad, a running episode is stopped first only when
                // isEpisodeOrPodcastApp reports true.
                if (podcastPlayer.getAudioController().isEpisodeOrPodcastApp()) {
                    podcastPlayer.getAudioController().stopEpisode();
                }

                podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1);
                break;
            }
            case 4: {
                LogFactory.get().i(PodcastPlayer.class, name + ": Fail to show Video Interstitial for (PodcastPlayer)");
                podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(), podcastPlayer.getPrerollUrl(), 1);
                break;
            }
            case 5: {
                LogFactory.get().i(PodcastPlayer.class, name + ": Video Interstitial displayed for : (PodcastPlayer)");
                // isItTimeToPlayPreRollVideoAudioBeforeEpisode compares against this timestamp, so
                // a new interval starts only after an ad was actually displayed, not when one was
                // merely requested.
                podcastPlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().set(Calendar.getInstance().getTimeInMillis());
                break;
            }
            case 6: {
                LogFactory.get().i(PodcastPlayer.class, "Video Interstitial closed for (PodcastPlayer)");

                // Once the ad closes, state 0 still plays pre-roll audio, state 1 plays the
                // episode without it, and any other state uses the default call.
                if (podcastPlayer.getPreRollAudioVideoState() == 0) {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - try to start Pre Roll audio");

                    playEpisodeWithPreRollAudio();
                } else if (podcastPlayer.getPreRollAudioVideoState() == 1) {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - start episode without Pre Roll audio");

                    playEpisodeWithoutPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class, "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, not BOTH or ONE - use default play audio");
                    defaultPlayNoStates();
                }
                break;
            }
            default: {
                LogFactory.get().i(PodcastPlayer.class, name + ": Video Interstitial (PodcastPlayer), status does not processed");
                break;
            }
        }

        return result;
    }

    private void fadeOutInView(View view) {
    }

    /**
     * Stops the spinner and leaves only stopButtonView visible.
     */
    public void showPlayButton() {
        stopLoadingAnimation();

        stopButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        playButtonView.setVisibility(View.GONE);

        fadeOutInView(playButtonView);
    }

    /**
     * Stops the spinner and leaves only playButtonView visible.
     */
    public void showStopButton() {
        stopLoadingAnimation();

        playButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);

        fadeOutInView(stopButtonView);
    }

    /**
     * Leaves only loadButtonView visible, then starts its rotation.
     */
    public void showLoadButton() {
        playButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        loadButtonView.setVisibility(View.VISIBLE);

        startLoadingAnimation();

        fadeOutInView(loadButtonView);
    }

    @Override
    public void onMessage(int category, int message, Bundle data) {

        // Reacts to the message code whatever the category, and only while the player has a
        // current episode. Codes 10 and 25 call showPlayButton, 20 and 30 showStopButton, and 50
        // showLoadButton; other codes are ignored.
        PodcastPlayer podcastPlayer = (PodcastPlayer) player;

        switch (message) {
            case 10:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer())
                    showPlayButton();
                break;
            case 20:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer())
                    showStopButton();
                break;
            case 50:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer())
                    showLoadButton();
                break;
            case 25:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer())
                    showPlayButton();
                break;
            case 30:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer())
                    showStopButton();
                break;
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> list = new HashMap<String, View>();
        list.put("Root layout", buttonLayout);
        list.put("Play button", playButtonView);
        list.put("Load button", loadButtonView);
        list.put("Stop button", stopButtonView);
        return list;
    }

    @Override
    public String getName() {
        return "Play-Pause control";
    }

    private void startLoadingAnimation() {
        // Starting only when no animation is attached keeps repeated showLoadButton calls from
        // restarting the spin.
        if (loadButtonView.getAnimation() == null) {
            loadButtonView.startAnimation(getRotationAnimation(2000));
        }
    }

    private void stopLoadingAnimation() {
        if (loadButtonView.getAnimation() != null) {
            loadButtonView.clearAnimation();
        }
    }

    private Animation getRotationAnimation(int duration) {
        // Rotates from 360 to 0 degrees about the view's centre, one counterclockwise turn per
        // duration, repeating until clearAnimation removes it.
        Animation anim = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }
}
