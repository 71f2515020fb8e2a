package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.ui.UiController;

/**
 * The mute button of the main screen players: the same button as the episode player's
 * (PodcastPlayerMuteButton), on the same player_mute_* views.
 */
public class MainPlayerMuteButton extends PodcastPlayerMuteButton {

    public MainPlayerMuteButton(UiController player, int controlId) {
        super(player, controlId);
    }
}
