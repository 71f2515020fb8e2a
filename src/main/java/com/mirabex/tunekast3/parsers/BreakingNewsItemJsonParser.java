/*
 * Reads one breaking-news entry and keeps only its audio_url. If that key is missing, the audio
 * URL is an empty string.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.BreakingNewsItem;

import org.json.JSONObject;

public class BreakingNewsItemJsonParser extends SimpleJsonParserSerializer<BreakingNewsItem> {

    @Override
    protected BreakingNewsItem newModel() {
        return new BreakingNewsItem();
    }

    @Override
    protected void doDeserialize(BreakingNewsItem item, JSONObject jsonObject) {
        item.setAudioUrl(jsonObject.optString("audio_url", ""));
    }
}
