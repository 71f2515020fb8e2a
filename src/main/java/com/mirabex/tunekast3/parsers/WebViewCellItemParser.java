/*
 * Fills a WebViewCellItem in two steps. The injected CommonCellItemParser first reads the shared
 * cell keys into this same item, then the cell image width and height are added as strings.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * The common cell keys plus the picture size.
 */
public class WebViewCellItemParser extends SimpleJsonParserSerializer<WebViewCellItem> {

    @Inject
    private CommonCellItemParser commonCellItemParser;

    @Override
    protected WebViewCellItem newModel() {
        return new WebViewCellItem();
    }

    @Override
    protected void doDeserialize(WebViewCellItem item, JSONObject jsonObject) {
        // The item itself is passed as the prepared model, so the common keys fill it in place.
        commonCellItemParser.deserialize(jsonObject, item);
        item.setCellImageWidth(jsonObject.optString("cell_img_width", ""));
        item.setCellImageHeight(jsonObject.optString("cell_img_height", ""));
    }
}
