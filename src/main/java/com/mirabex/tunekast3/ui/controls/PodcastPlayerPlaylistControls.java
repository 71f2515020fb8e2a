/*
 * Wires the next and previous buttons to episode switching through the audio controller. Each
 * click shows the spinner on the play control and asks the controller to switch. A callback
 * handles the result: it prefers the downloaded copy of the target episode, sets it on the player,
 * plays it with the pre-roll URL and fires an episode-changed event. setupView hides all four
 * views when the player disables next and previous episodes.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

/**
 * Contains logic responsible for switching to the previous or next episode by button click
 */

public class PodcastPlayerPlaylistControls extends UiControl {
    private RelativeLayout nextLayout;
    private RelativeLayout previousLayout;
    private View nextButton;
    private View previousButton;

    public PodcastPlayerPlaylistControls(UiController player, int controlId) {
        super(player, controlId);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parent) {
        super.setupView(uiCalculations, parent);

        nextLayout = (RelativeLayout) parent.findViewById(R.id.player_next_button_layout);
        previousLayout = (RelativeLayout) parent.findViewById(R.id.player_previous_button_layout);

        nextButton = parent.findViewById(R.id.player_next_image_view);
        previousButton = parent.findViewById(R.id.player_previous_image_view);

        // Layout and icon share one listener per direction, so a tap on either area does the same
        // thing.
        View.OnClickListener playNextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(true);
            }
        };

        View.OnClickListener playPrevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextOrPreviousEpisode(false);
            }
        };

        nextLayout.setOnClickListener(playNextListener);
        nextButton.setOnClickListener(playNextListener);

        previousLayout.setOnClickListener(playPrevListener);
        previousButton.setOnClickListener(playPrevListener);

        uiCalculations.setup(R.id.player_next_button_layout, nextLayout);
        uiCalculations.setup(R.id.player_next_button_layout, previousLayout);

        uiCalculations.setup(R.id.ui_podcast_next_margin, nextLayout);
        uiCalculations.setup(R.id.ui_podcast_prev_margin, previousLayout);

        // All four views change visibility together, so both directions are either available or
        // hidden as a pair.
        if (((PodcastPlayer) player).isDisableNextPrevEpisodes()) {
            nextLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            previousLayout.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        } else {
            nextLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousLayout.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    private void playNextOrPreviousEpisode(boolean next) {
        // The control with id 2001 must be a PodcastPlayerPlayButton or this cast fails. The
        // spinner shows while the switch request is pending.
        final PodcastPlayerPlayButton playControl = (PodcastPlayerPlayButton) player.getControl(2001);
        playControl.showLoadButton();
        RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> runnable = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            @Override
            public void run() {
                // The callback reads the switch result through getParam. A null result or a null
                // next episode counts as failure and restores the play control with
                // showStopButton.
                if (getParam() == null || getParam().nextEpisode == null) {
                    LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
                    playControl.showStopButton();
                } else {
                    PodcastPlayer podcastPlayer = (PodcastPlayer) player;

                    String nextEpisodeId = getParam().nextEpisode.getId();
                    // A download found by the next episode's id replaces the item from the result,
                    // so a local copy is played when one exists.
                    DownloadItem downloadedItem = podcastPlayer.getPodcastDownloader().findItemInDownloads(nextEpisodeId);

                    DownloadItem downloadItem = downloadedItem != null ? downloadedItem : getParam().nextEpisode;

                    podcastPlayer.setPodcast(downloadItem);
                    podcastPlayer.getAudioController().playDownloadItem(downloadItem, podcastPlayer.getPrerollUrl(), 1);

                    // The event receives the result's current episode as the old one and the item
                    // actually played as the new one.
                    podcastPlayer.fireEpisodeChanged(getParam().currentEpisode, downloadItem);
                }
            }
        };

        player.getAudioController().switchToNextOrPreviousEpisode(runnable, next);
    }

    @Override
    public String getName() {
        return "Share button";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("next_layout", nextLayout);
        views.put("previous_layout", previousLayout);
        views.put("next_button", nextButton);
        views.put("previous_button", previousButton);

        return views;
    }
}
