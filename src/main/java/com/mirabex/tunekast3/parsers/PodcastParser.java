/*
 * Builds a Podcast list from a response's "items" array, turning each element into a PodcastItem
 * through the injected PodcastItemParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastParser extends SimpleJsonParserSerializer<Podcast> {

    @Inject
    private PodcastItemParser podcastItemParser;

    @Override
    protected Podcast newModel() {
        return new Podcast();
    }

    @Override
    protected void doDeserialize(Podcast podcast, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // A missing array leaves the list with no items added.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                PodcastItem item = podcastItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // Elements that are not objects, or that give a null result, are not added.
                if (item != null) {
                    podcast.getItems().add(item);
                }
            }
        }
    }
}
