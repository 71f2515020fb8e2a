/*
 * Adds a podcast's pre-roll settings to the common cell list: three video ad strings, an audio
 * pre-roll URL, a state int and a restart timeout. The video ad strings have only setters. They
 * are read back solely through extractPreRollVideoData, which packs them into an
 * AdInterstitialData.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

/**
 * The episode cells of a podcast page block, with the pre-roll ad settings of the podcast.
 */
public class PodcastCellMaster extends CommonCellMaster {

    private static final long serialVersionUID = 8950382337129584410L;

    private String adPreRollVideoSiteId;
    private String adPreRollVideoPartnerId;
    private String adPreRollVideoParameters;
    private String adPreRollAudioUrl;
    /**
     * The pre-roll state and its restart timeout are plain ints, stored and returned without
     * checks.
     */
    private int preRollAudioVideo;
    private int preRollAudioVideoRestartTimeout;

    public void setAdPreRollVideoSiteId(String adPreRollVideoSiteId) {
        this.adPreRollVideoSiteId = adPreRollVideoSiteId;
    }

    public void setAdPreRollVideoPartnerId(String adPreRollVideoPartnerId) {
        this.adPreRollVideoPartnerId = adPreRollVideoPartnerId;
    }

    public void setAdPreRollVideoParameters(String adPreRollVideoParameters) {
        this.adPreRollVideoParameters = adPreRollVideoParameters;
    }

    public String getAdPreRollAudioUrl() {
        return adPreRollAudioUrl;
    }

    public void setAdPreRollAudioUrl(String adPreRollAudioUrl) {
        this.adPreRollAudioUrl = adPreRollAudioUrl;
    }

    public int getPreRollAudioVideo() {
        return preRollAudioVideo;
    }

    public void setPreRollAudioVideo(int preRollAudioVideo) {
        this.preRollAudioVideo = preRollAudioVideo;
    }

    public int getPreRollAudioVideoRestartTimeout() {
        return preRollAudioVideoRestartTimeout;
    }

    public void setPreRollAudioVideoRestartTimeout(int preRollAudioVideoRestartTimeout) {
        this.preRollAudioVideoRestartTimeout = preRollAudioVideoRestartTimeout;
    }
    /**
     * The pre-roll video ad, or null when there is no site and partner id.
     */
    public AdInterstitialData extractPreRollVideoData() {
        // Builds a new object on each call, and either id alone is enough. Site "" with partner
        // "p" gives data with site "", partner "p" and the parameters as stored. If both ids are
        // empty or null, the result is null. Any object returned is already marked load-complete.
        AdInterstitialData data = null;
        if (!TextUtils.isEmpty(adPreRollVideoSiteId) || !TextUtils.isEmpty(adPreRollVideoPartnerId)) {
            data = new AdInterstitialData();
            data.setSiteId(adPreRollVideoSiteId);
            data.setPartnerId(adPreRollVideoPartnerId);
            data.setParameters(adPreRollVideoParameters);
            data.setLoadComplete(true);
        }
        return data;
    }
}
