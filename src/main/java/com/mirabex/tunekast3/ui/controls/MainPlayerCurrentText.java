/*
 * Extends the podcast text control so the radio player shows the current song as title and its
 * artist as subtitle. setupView takes the CurrentPlayingManager from the player, which must be a
 * RadioPlayer, registers a listener for new data and shows the last loaded data at once. Each
 * update writes the inherited title fields and posts the inherited update runnable on the player's
 * handler; finalize unregisters the listener.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.RunnableWithParams;

/**
 * The radio player's text: the same control as the podcast app player's (buffering percent,
 * stream error dialog), showing the song now playing (line2) and its artist (line3) from the
 * player's CurrentPlayingManager.
 */
public class MainPlayerCurrentText extends PodcastAppCurrentTextControl {

    private CurrentPlayingManager currentPlayingManager;

    /**
     * Kept as a field so the same instance is passed to register and unregister.
     */
    private RunnableWithParams<CurrentMaster> currentMasterListener = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {
            showCurrentMaster(getParam());
        }
    };

    public MainPlayerCurrentText(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View uiRoot) {
        super.setupView(calculations, uiRoot);
        currentPlayingManager = ((RadioPlayer) player).getCurrentPlayingManager();
        // Without a manager no listener is registered and the text stays as the parent control set
        // it.
        if (currentPlayingManager != null) {
            // Registering before reading the last loaded data means data arriving between the two
            // steps still reaches showCurrentMaster.
            currentPlayingManager.registerListener(currentMasterListener);
            showCurrentMaster(currentPlayingManager.getLastLoaded());
        }
    }

    /**
     * Keeps the previous text when nothing is loaded yet.
     */
    private void showCurrentMaster(CurrentMaster currentMaster) {
        if (currentMaster != null && currentMaster.getSize() > 0) {
            // Only the first item counts; for example, with three items, line2 and line3 of item 0
            // are shown and the rest are ignored.
            CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);
            currentTitle = item.getLine2();
            currentSubtitle = item.getLine3();
            // The text views change only when the posted runnable runs on the player's handler,
            // not here.
            player.getHandler().post(updateTitleRunnable);
        }
    }

    @Override
    public void finalize() {
        super.finalize();
        if (currentPlayingManager != null) {
            currentPlayingManager.unregisterListener(currentMasterListener);
        }
    }

    @Override
    public String getName() {
        return "Current playing Text";
    }
}
