/*
 * Share button of the episode player, built on LayoutButtonControl's shared layout-and-image views
 * with an extra width rule for its layout. A click asks the player, which must be a PodcastPlayer,
 * for its episode screen and opens that screen's share menu.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

/**
 * Share button of the episode player: opens the episode screen's share menu.
 */
public class PodcastPlayerShareButton extends LayoutButtonControl {

    public PodcastPlayerShareButton(UiController player, int id) {
        super(player, id, R.id.player_share_layout, R.id.player_share_image_view);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parentView) {
        super.setupView(uiCalculations, parentView);
        // Runs after super.setupView, which must have found layout, so the width rule is applied
        // to a non-null view.
        uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);
    }

    /**
     * Looked up at click time, so it reaches whichever episode screen the player has when tapped.
     */
    @Override
    protected void onButtonClick() {
        ((PodcastPlayer) player).getEpisodeActivity().openShareMenu();
    }

    @Override
    public String getName() {
        return "Share button";
    }
}
