/*
 * Builds an AdCellMaster from a response that holds an "items" array. Each element goes to the
 * injected AdCellItemParser, and the results are collected in array order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdCellMasterParser extends SimpleJsonParserSerializer<AdCellMaster> {

    @Inject
    private AdCellItemParser adCellItemParser;

    @Override
    protected AdCellMaster newModel() {
        return new AdCellMaster();
    }

    @Override
    protected void doDeserialize(AdCellMaster master, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // If the response has no "items" array, or "items" is not an array, the master gets no
        // items.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                AdCellItem item = adCellItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // optJSONObject gives null for an element that is not an object. Any element whose
                // deserialize result is null is left out, so the list can be shorter than the
                // array.
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }
}
