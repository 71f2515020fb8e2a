/*
 * Builds a BreakingNews from a response that has a play interval and an "items" array. Each object
 * element is turned into text and parsed through the injected BreakingNewsItemJsonParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class BreakingNewsParser extends SimpleJsonParserSerializer<BreakingNews> {

    @Inject
    private BreakingNewsItemJsonParser breakingNewsItemJsonParser;

    @Override
    protected BreakingNews newModel() {
        return new BreakingNews();
    }

    @Override
    protected void doDeserialize(BreakingNews news, JSONObject jsonObject) {
        // Seconds between two plays.
        news.setInterval(jsonObject.optInt("interval", 0));

        // Without an "items" array the news keeps only its interval, which is 0 when that key is
        // absent as well.
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Elements that are not objects give null from optJSONObject and are skipped here
                // rather than passed to parse.
                if (object != null) {
                    // Parsed from text so that each item keeps its own JSON, which is broadcast
                    // when it plays.
                    BreakingNewsItem item = breakingNewsItemJsonParser.parse(object.toString());
                    // Any null result from parse is dropped, so the list never holds nulls.
                    if (item != null) {
                        news.getItems().add(item);
                    }
                }
            }
        }
    }
}
