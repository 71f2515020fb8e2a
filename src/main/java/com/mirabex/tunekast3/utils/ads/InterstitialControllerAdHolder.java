package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;

/**
 * One interstitial request as InterstitialController tracks it: filled when requested, completed
 * by the SDK callback that answers it.
 */
public class InterstitialControllerAdHolder {
    public AdMarvelInterstitialAds interstitial;
    public Activity caller;
    public String key;
    public AdStatusListener onRequestComplete;

    public AdMarvelUtils.SDKAdNetwork adNetwork;
    public AdMarvelInterstitialAds adKey;
    public AdMarvelAd ad;
    public boolean isRequestComplete;
    public boolean isRequestSuccess;
}
