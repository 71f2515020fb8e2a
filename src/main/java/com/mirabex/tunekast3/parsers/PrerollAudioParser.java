/*
 * Reads a pre-roll audio spot: its audio URL, the gap between plays, and the list of tracking
 * URLs.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PrerollAudio;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrerollAudioParser extends SimpleJsonParserSerializer<PrerollAudio> {

    @Override
    protected PrerollAudio newModel() {
        return new PrerollAudio();
    }

    @Override
    protected void doDeserialize(PrerollAudio prerollAudio, JSONObject jsonObject) {
        prerollAudio.setAudioUrl(jsonObject.optString("audio_url", ""));
        // Seconds between two plays.
        prerollAudio.setAudioInterval(jsonObject.optInt("audio_interval", 0));

        // A missing tracking_urls array adds nothing to the model's list.
        JSONArray jsonArray = jsonObject.optJSONArray("tracking_urls");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Nothing is skipped here, so the list keeps one entry per element. optString also
                // turns a number into its text.
                prerollAudio.getAudioTrackingUrls().add(jsonArray.optString(i, ""));
            }
        }
    }
}
