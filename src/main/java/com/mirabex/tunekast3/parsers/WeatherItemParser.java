/*
 * Reads one weather entry from a JSON object; only its "audio_url" is kept, as an empty string
 * when the key is missing.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WeatherItem;

import org.json.JSONObject;

public class WeatherItemParser extends SimpleJsonParserSerializer<WeatherItem> {

    @Override
    protected WeatherItem newModel() {
        return new WeatherItem();
    }

    @Override
    protected void doDeserialize(WeatherItem item, JSONObject jsonObject) {
        item.setAudioUrl(jsonObject.optString("audio_url", ""));
    }
}
