package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

/**
 * A screen that can run ad work: InterstitialController and the banner requests hand it their
 * steps through addAdRequest (posted at once, or held while the screen is paused).
 */
public interface WithInterstitialRequest {

    void addAdRequest(Runnable onExecute);

    Activity asActivity();

    /**
     * Asks the screen for an interstitial; adSync is the ad-sync value that triggered it, or null
     * when the interstitial poll timer asks.
     */
    void requestAdInterstitial(String adSync, String tag);
}
