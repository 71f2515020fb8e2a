/*
 * Builds a WebViewCellMaster from the "items" array of a JSON object. Each entry goes to the
 * injected WebViewCellItemParser, and the items it returns are kept in order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewCellMasterParser extends SimpleJsonParserSerializer<WebViewCellMaster> {

    @Inject
    private WebViewCellItemParser webViewCellItemParser;

    @Override
    protected WebViewCellMaster newModel() {
        return new WebViewCellMaster();
    }

    @Override
    protected void doDeserialize(WebViewCellMaster master, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // No prepared model is passed, and an entry that is not an object reaches the item
                // parser as null; any entry that yields no item is dropped below.
                WebViewCellItem item = webViewCellItemParser.deserialize(jsonArray.optJSONObject(i), null);
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }
}
