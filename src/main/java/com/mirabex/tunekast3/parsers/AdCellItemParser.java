/*
 * Maps one ad cell object from the server onto an AdCellItem by copying its three ad_display_ keys
 * as strings.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdCellItem;

import org.json.JSONObject;

public class AdCellItemParser extends SimpleJsonParserSerializer<AdCellItem> {

    @Override
    protected AdCellItem newModel() {
        return new AdCellItem();
    }

    @Override
    protected void doDeserialize(AdCellItem item, JSONObject jsonObject) {
        // A missing key leaves an empty string in the item, not null.
        item.setAdDisplaySiteId(jsonObject.optString("ad_display_site_id", ""));
        item.setAdDisplayPartnerId(jsonObject.optString("ad_display_partner_id", ""));
        item.setAdDisplayParameters(jsonObject.optString("ad_display_parameters", ""));
    }
}
