/*
 * Converts AdInterstitialData to and from a flat JSON object. The keys doSerialize writes are the
 * same keys doDeserialize reads back.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad settings travel in intents and preferences as {"site_id", "partner_id", "parameters"}.
 */
public class AdInterstitialDataParser extends SimpleJsonParserSerializer<AdInterstitialData> {

    @Override
    protected AdInterstitialData newModel() {
        return new AdInterstitialData();
    }

    @Override
    protected void doDeserialize(AdInterstitialData data, JSONObject jsonObject) {
        // Any key absent from the stored object comes back as an empty string.
        data.setSiteId(jsonObject.optString("site_id", ""));
        data.setPartnerId(jsonObject.optString("partner_id", ""));
        data.setParameters(jsonObject.optString("parameters", ""));
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, AdInterstitialData data) throws JSONException {
        // If a getter returns null, org.json's put removes the key instead of storing it. Reading
        // that object back then gives an empty string for the field.
        jsonObject.put("site_id", data.getSiteId());
        jsonObject.put("partner_id", data.getPartnerId());
        jsonObject.put("parameters", data.getParameters());
    }
}
