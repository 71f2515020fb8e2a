/*
 * Converts an Episode to and from JSON with the same five keys in both directions. A saved episode
 * reads back with the same id, title, description, audio URL and next-screen URL.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Episode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * line1 is the title and line2 the description, as for the podcast itself.
 */
public class EpisodeParser extends SimpleJsonParserSerializer<Episode> {

    @Override
    protected Episode newModel() {
        return new Episode();
    }

    @Override
    protected void doDeserialize(Episode episode, JSONObject jsonObject) {
        episode.setId(jsonObject.optString("episode_id", ""));
        episode.setEpisodeTitle(jsonObject.optString("line1", ""));
        episode.setEpisodeDescription(jsonObject.optString("line2", ""));
        episode.setAudioUrl(jsonObject.optString("audio_url", ""));
        episode.setNxtScrnUrl(jsonObject.optString("nxt_scrn_url", ""));
        // Every episode that comes out of deserialize is flagged as fully loaded, even when all
        // keys were missing and its fields are empty.
        episode.setLoadComplete(true);
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, Episode episode) throws JSONException {
        // The loaded flag is not written, because doDeserialize sets it again on every read.
        jsonObject.put("episode_id", episode.getId());
        jsonObject.put("line1", episode.getEpisodeTitle());
        jsonObject.put("line2", episode.getEpisodeDescription());
        jsonObject.put("audio_url", episode.getAudioUrl());
        jsonObject.put("nxt_scrn_url", episode.getNxtScrnUrl());
    }
}
