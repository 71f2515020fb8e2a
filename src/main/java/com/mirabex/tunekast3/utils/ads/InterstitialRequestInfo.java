/*
 * Groups the key, targeting parameters, partner id and site id of one interstitial request; the
 * public fields are set here only by the constructor.
 */
package com.mirabex.tunekast3.utils.ads;

import java.util.Map;

/**
 * What one interstitial request asks the ad server for.
 */
public class InterstitialRequestInfo {
    public String key;
    public Map<String, Object> targetParams;
    public String partnerId;
    public String siteId;

    public InterstitialRequestInfo(String key, Map<String, Object> targetParams, String partnerId, String siteId) {
        this.key = key;
        this.targetParams = targetParams;
        this.partnerId = partnerId;
        this.siteId = siteId;
    }
}
