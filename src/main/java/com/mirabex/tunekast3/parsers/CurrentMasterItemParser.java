/*
 * Reads one row of the current list into a CurrentMasterItem: three display lines, an image URL
 * with its MD5, and an action type and URL. Each value defaults to an empty string.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONObject;

public class CurrentMasterItemParser extends SimpleJsonParserSerializer<CurrentMasterItem> {

    @Override
    protected CurrentMasterItem newModel() {
        return new CurrentMasterItem();
    }

    @Override
    protected void doDeserialize(CurrentMasterItem item, JSONObject jsonObject) {
        item.setLine1(jsonObject.optString("line1", ""));
        item.setLine2(jsonObject.optString("line2", ""));
        item.setLine3(jsonObject.optString("line3", ""));
        // The image URL and MD5 come from the cell_img and cell_img_md5 keys, the same keys
        // CommonCellItemParser reads.
        item.setCellImageUrl(jsonObject.optString("cell_img", ""));
        item.setCellImageMd5(jsonObject.optString("cell_img_md5", ""));
        item.setCellAtnType(jsonObject.optString("cell_atn_type", ""));
        item.setCellAtnUrl(jsonObject.optString("cell_atn_url", ""));
    }
}
