package com.mirabex.tunekast3.utils.ads;

/**
 * Told how an interstitial request goes: 1 received, 2 not received (or an ad is already showing),
 * 4 not displayed, 5 displayed, 6 closed. For status 1 the answer 101 means "display it now";
 * any other answer (100) leaves the ad undisplayed.
 */
public interface AdStatusListener {

    int onStatusChanged(int status, Object... args);
}
