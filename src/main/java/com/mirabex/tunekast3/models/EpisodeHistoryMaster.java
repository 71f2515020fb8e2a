package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.parsers.EpisodeHistoryMasterParser;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The position (ms) each played episode was left at, by episode id.
 */
public class EpisodeHistoryMaster extends BaseModel {

    private static final long serialVersionUID = 2273840991166472811L;

    private HashMap<String, Integer> positions = new HashMap<String, Integer>();

    public HashMap<String, Integer> getPositions() {
        return positions;
    }

    /**
     * -1 when the episode was not played.
     */
    public int getPosition(String episodeId) {
        Integer position = positions.get(episodeId);
        return position != null ? position : -1;
    }

    public void setPosition(String episodeId, int position) {
        positions.put(episodeId, position);
    }

    /**
     * The history is built in the app, so its stored form is written from its fields.
     */
    @Override
    public String getJsonData(Context context) {
        JSONObject json = new EpisodeHistoryMasterParser().serialize(this, null);
        return json != null ? json.toString() : null;
    }
}
