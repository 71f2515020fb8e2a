package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The ids and targeting parameters of one interstitial (or pre-roll video) ad.
 */
public class AdInterstitialData extends BaseModel {

    private static final long serialVersionUID = -4602218539271652208L;

    private String siteId;
    private String partnerId;
    private String parameters;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
    public AdInterstitialData() {
    }

    /**
     * The pre-roll video ad of the station.
     */
    public AdInterstitialData(StationProfile stationProfile) {
        siteId = stationProfile.getAdPrerollVideoSiteId();
        partnerId = stationProfile.getAdPrerollVideoPartnerId();
        parameters = stationProfile.getAdPrerollVideoParameters();
        loadComplete = true;
    }

    /**
     * Parameters such as "a=>1||b=>2" as a map; an empty map when there are none.
     */
    public HashMap<String, Object> mapParameters() {
        return MirabexAppUtils.createMapFromAdParameters(parameters);
    }

    /**
     * The object is built in the app, so its stored form is written from its fields.
     */
    @Override
    public String getJsonData(Context context) {
        JSONObject json = new AdInterstitialDataParser().serialize(this, null);
        return json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        return "AdInterstitialData{siteId='" + siteId + "', partnerId='" + partnerId + "', parameters='" + parameters + "'}";
    }
}
