/*
 * Defines the base for each Android Auto menu item controller. Every hook defaults to "not
 * handled" by returning null or false or doing nothing, so a subclass overrides only the menu,
 * browse, playback and search calls it serves.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Base controller for an Android Auto menu item
 */
public abstract class MediaItemController extends UiControl {
    protected ArrayList<String> searchTags;

    public MediaItemController(UiController player, int version) {
        super(player, version);
    }

    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        return null;
    }

    public DisplayInfo getMenuDisplayItem() {
        return null;
    }

    public boolean isMatch(String mediaId) {
        return false;
    }

    public boolean hasSubMenu(String mediaId) {
        return false;
    }

    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaches and sends nothing here. A subclass that lists children for some id must
        // override this and call sendResult.
        result.detach();
    }

    public AutoUiController asAuto() {
        // Casts the inherited player field, so this throws ClassCastException unless the
        // controller was built with an AutoUiController.
        return (AutoUiController) player;
    }

    public void switchTo(boolean next) {
    }

    public boolean supportSwitchTo(boolean next) {
        return false;
    }

    public void pauseOrStop() {
    }

    public void playPauseWithId(String mediaId) {
    }

    public void resumeOrStart() {
    }

    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> result, String query) {

    }

}
