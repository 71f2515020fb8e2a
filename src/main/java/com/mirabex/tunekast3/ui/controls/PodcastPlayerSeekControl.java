package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.SeekBar;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

/**
 * Seek bar, elapsed/remaining times and 15 s rewind/forward of the episode player: the main
 * player's seek control, which can also show the whole episode as loaded once it is downloaded.
 */
public class PodcastPlayerSeekControl extends MainPlayerSeekControl {

    private SeekBar seekBar;

    public PodcastPlayerSeekControl(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations calc, View rootView) {
        super.setupView(calc, rootView);
        seekBar = (SeekBar) rootView.findViewById(R.id.player_progress_bar);
    }

    /**
     * Filling the secondary progress to max shows the whole episode as loaded.
     */
    public void hideLoadingProgress() {
        seekBar.setSecondaryProgress(seekBar.getMax());
    }
}
