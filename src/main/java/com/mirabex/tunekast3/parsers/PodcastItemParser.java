package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastItem;

import org.json.JSONObject;

/**
 * The same keys as the podcast rows of the station list: line1 name, line2 description, line3
 * additional description.
 */
public class PodcastItemParser extends SimpleJsonParserSerializer<PodcastItem> {

    @Override
    protected PodcastItem newModel() {
        return new PodcastItem();
    }

    @Override
    protected void doDeserialize(PodcastItem item, JSONObject jsonObject) {
        item.setPodcastName(jsonObject.optString("line1", ""));
        item.setPodcastDescription(jsonObject.optString("line2", ""));
        item.setPodcastAdditionalDescription(jsonObject.optString("line3", ""));
        item.setImgUrl(jsonObject.optString("img_url", ""));
        item.setNxtScrnUrl(jsonObject.optString("nxt_scrn_url", ""));
    }
}
