/*
 * Turns the "items" array of a JSON object into a TrafficMaster. Each object entry becomes a
 * TrafficItem with its id, audio URL, two text lines and image URL, marked loaded, in array order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrafficMasterParser extends SimpleJsonParserSerializer<TrafficMaster> {

    @Override
    protected TrafficMaster newModel() {
        return new TrafficMaster();
    }

    @Override
    protected void doDeserialize(TrafficMaster master, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // A missing "items" array means an empty list.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Entries that are not objects are skipped; missing keys become empty strings.
                if (object != null) {
                    TrafficItem item = new TrafficItem();
                    item.setId(object.optString("id", ""));
                    item.setAudioUrl(object.optString("audio_url", ""));
                    item.setLine1(object.optString("line1", ""));
                    item.setLine2(object.optString("line2", ""));
                    item.setImageUrl(object.optString("img_url", ""));
                    item.setLoadComplete(true);
                    master.getItems().add(item);
                }
            }
        }
    }
}
