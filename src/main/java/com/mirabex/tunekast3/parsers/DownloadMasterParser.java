/*
 * Stores and restores the download list as {"items": [...]}. Each element goes through the
 * injected DownloadItemParser in both directions, and the list keeps its order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMasterParser extends SimpleJsonParserSerializer<DownloadMaster> {

    @Inject
    private DownloadItemParser downloadItemParser;

    @Override
    protected DownloadMaster newModel() {
        return new DownloadMaster();
    }

    @Override
    protected void doDeserialize(DownloadMaster master, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // If "items" is missing, the master gets no items.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                DownloadItem item = downloadItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // Null results from deserialize, such as those for non-object elements, are not
                // added.
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, DownloadMaster master) throws JSONException {
        // An empty list still writes "items" as an empty array, so a saved empty master reads back
        // empty.
        JSONArray jsonArray = new JSONArray();
        for (DownloadItem item : master.getItems()) {
            jsonArray.put(downloadItemParser.serialize(item, null));
        }
        jsonObject.put("items", jsonArray);
    }
}
