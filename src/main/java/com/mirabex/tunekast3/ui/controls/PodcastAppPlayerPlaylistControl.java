/*
 * Wires the podcast player's next and previous buttons, each listening on both its image and its
 * enclosing layout. A click first puts the play/pause control, found under id 4000, into its
 * loading state, then asks the audio controller to switch episode in the chosen direction. The
 * completion callback either plays the returned episode and reports it through fireEpisodeChanged,
 * or logs and shows the stop button when nothing comes back. setupView must run before any click,
 * since it creates the listeners.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

public class PodcastAppPlayerPlaylistControl extends UiControl {

    private View nextButton;
    private View previousButton;
    private RelativeLayout nextLayout;
    private RelativeLayout previousLayout;


    public PodcastAppPlayerPlaylistControl(UiController player, int ui_subiteM_id)
    {
        super(player, ui_subiteM_id);
    }

    @Override
    public void setupView(UiCalculations calculations, View uiRoot) {
        super.setupView(calculations, uiRoot);

        nextLayout = (RelativeLayout) uiRoot.findViewById(R.id.player_next_button_layout);
        previousLayout = (RelativeLayout) uiRoot.findViewById(R.id.player_previous_button_layout);

        nextButton = uiRoot.findViewById(R.id.player_next_image_view);
        previousButton = uiRoot.findViewById(R.id.player_previous_image_view);

        // Both listeners share playNextOrPreviousEpisode and differ only in the direction flag.
        View.OnClickListener onNextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(true);
            }
        };

        View.OnClickListener onPrevClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(false);
            }
        };

        // The image and its layout get the same listener, so a tap anywhere in the button area
        // switches episode.
        nextLayout.setOnClickListener(onNextClickListener);
        nextButton.setOnClickListener(onNextClickListener);
        previousLayout.setOnClickListener(onPrevClickListener);
        previousButton.setOnClickListener(onPrevClickListener);

        // Applies the margin spec for each button's layout before its size spec below.
        calculations.setup(R.id.ui_podcast_next_margin, nextLayout);
        calculations.setup(R.id.ui_podcast_prev_margin, previousLayout);

        calculations.setup(R.id.player_next_button_layout, nextLayout);
        calculations.setup(R.id.player_next_button_layout, previousLayout);

        // Visibility is forced on here, whatever the layout XML set.
        nextLayout.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        previousLayout.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
    }

    private void playNextOrPreviousEpisode(boolean isNext) {
        // Control 4000 must be a PodcastAppPlayPauseControl, or the cast throws.
        final PodcastAppPlayPauseControl playControl = (PodcastAppPlayPauseControl)player.getControl(4000);

        // The loading state stays until the completion callback either plays an episode or shows
        // the stop button.
        playControl.showLoadButton();

        RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> onCompleteListener = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {

            @Override
            public void run() {
                // A null result or a null nextEpisode counts as failure, also when switching to
                // the previous episode.
                if (getParam() != null && getParam().nextEpisode != null) {
                    PodcastAppPlayer play = (PodcastAppPlayer) player;

                    DownloadItem localItem = getParam().nextEpisode;
                    // The episode is played before listeners are told of the change.
                    play.getAudioController().playDownloadItem(localItem, null, 9);
                    play.fireEpisodeChanged(localItem);

                } else {
                    LogFactory.get().w(PodcastAppPlayer.class, "Fail to switch to next podcast");
                    // Without this, the play/pause control would stay in its loading state after a
                    // failed switch.
                    playControl.showStopButton();
                }
            }
        };

        // isNext picks the direction: true moves to the next episode, false to the previous one.
        player.getAudioController().switchToNextOrPreviousEpisode(onCompleteListener, isNext);
    }

    @Override
    public String getName()
    {
        return "Share button";
    }

    @Override
    public HashMap<String, View> listUsedViews()
    {
        // Maps a label to each of the four views; all entries are null until setupView has run.
        HashMap<String, View> result = new HashMap<String, View>();
        result.put("next_layout", nextLayout);
        result.put("previous_layout", previousLayout);
        result.put("next_button", nextButton);
        result.put("previous_button", previousButton);
        return result;
    }
}
