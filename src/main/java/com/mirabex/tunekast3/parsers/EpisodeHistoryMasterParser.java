/*
 * Saves and restores the playback position of each episode as a JSON object keyed by episode id.
 * Every entry of the history's position map is copied in both directions.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.EpisodeHistoryMaster;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * {"positions": {"episode id": position in ms, ...}}
 */
public class EpisodeHistoryMasterParser extends SimpleJsonParserSerializer<EpisodeHistoryMaster> {

    @Override
    protected EpisodeHistoryMaster newModel() {
        return new EpisodeHistoryMaster();
    }

    @Override
    protected void doDeserialize(EpisodeHistoryMaster history, JSONObject jsonObject) {
        JSONObject positions = jsonObject.optJSONObject("positions");
        if (positions != null) {
            Iterator<String> keys = positions.keys();
            while (keys.hasNext()) {
                String episodeId = keys.next();
                // A value that is not a number is read as -1, so that episode gets position -1
                // rather than being skipped.
                history.setPosition(episodeId, positions.optInt(episodeId, -1));
            }
        }
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, EpisodeHistoryMaster history) throws JSONException {
        // Entries are written in the map's iteration order; the key order of a JSON object has no
        // meaning when it is read back.
        JSONObject positions = new JSONObject();
        for (Map.Entry<String, Integer> entry : history.getPositions().entrySet()) {
            positions.put(entry.getKey(), entry.getValue().intValue());
        }
        jsonObject.put("positions", positions);
    }
}
