/*
 * Builds a WeatherMaster from a JSON object: its error message and one WeatherItem per entry of
 * the "items" array, each read by the injected WeatherItemParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherMasterParser extends SimpleJsonParserSerializer<WeatherMaster> {

    @Inject
    private WeatherItemParser weatherItemParser;

    @Override
    protected WeatherMaster newModel() {
        return new WeatherMaster();
    }

    @Override
    protected void doDeserialize(WeatherMaster master, JSONObject jsonObject) {
        // A missing error message becomes an empty string.
        master.setErrorMessage(jsonObject.optString("error_message", ""));

        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for an entry that is not an object; any entry that
                // yields no item is dropped by the null check below.
                WeatherItem item = weatherItemParser.deserialize(jsonArray.optJSONObject(i), null);
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }
}
