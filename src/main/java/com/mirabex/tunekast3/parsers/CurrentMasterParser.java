/*
 * Builds a CurrentMaster from a response that carries interstitial-ad settings, a poll period and
 * an "items" array. The elements of that array go through the injected CurrentMasterItemParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentMasterParser extends SimpleJsonParserSerializer<CurrentMaster> {

    @Inject
    private CurrentMasterItemParser currentMasterItemParser;

    @Override
    protected CurrentMaster newModel() {
        return new CurrentMaster();
    }

    @Override
    protected void doDeserialize(CurrentMaster currentMaster, JSONObject jsonObject) {
        // The three ad_interstitial_image_ strings default to empty, the same default
        // AdInterstitialDataParser uses for its site, partner and parameter keys.
        currentMaster.setAdInterstitialImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
        currentMaster.setAdInterstitialImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
        currentMaster.setAdInterstitialImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));
        // The server sends seconds. The model keeps milliseconds, e.g. 60 becomes 60000.
        currentMaster.setAdInterstitialPoll(jsonObject.optLong("ad_interstitial_image_poll", 0) * 1000);

        // A missing poll key has already become 0 ms above. A missing "items" array still keeps
        // the ad settings read above; only the list stays empty.
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                CurrentMasterItem item = currentMasterItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // Null results, such as those for elements that are not objects, are skipped.
                if (item != null) {
                    currentMaster.getItems().add(item);
                }
            }
        }
    }
}
