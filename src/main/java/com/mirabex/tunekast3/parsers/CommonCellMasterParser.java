/*
 * Builds a CommonCellMaster by running each element of the response's "items" array through the
 * injected CommonCellItemParser, keeping the server's order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonCellMasterParser extends SimpleJsonParserSerializer<CommonCellMaster> {

    @Inject
    private CommonCellItemParser commonCellItemParser;

    @Override
    protected CommonCellMaster newModel() {
        return new CommonCellMaster();
    }

    @Override
    protected void doDeserialize(CommonCellMaster master, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // If there is no "items" array, the master gets no items.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                CommonCellItem item = commonCellItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // optJSONObject returns null for elements that are not objects. Null results are
                // not added, so the list can be shorter than the array.
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }
}
