/*
 * Reads a navigation control from JSON: polling settings at the top level and, under htaskbar,
 * element count, display time, four background url/md5 pairs and a list of menu items. Each item
 * goes through the injected MenuItemParser and is added to the full menu list and, when not an ad,
 * also to the list without ads. Writing is not supported, as serialize returns null for every
 * input. The deserialize override lets the base class do the reading, then passes the result
 * through TestingHelper.prepareTestData.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationControlParser extends SimpleJsonParserSerializer<NavigationControl> {

    @Inject
    private MenuItemParser menuItemParser;

    @Inject
    private TestingHelper testingHelper;

    @Override
    public JSONObject serialize(NavigationControl model, JSONObject preparedData) {
        return null;
    }

    @Override
    protected void doDeserialize(NavigationControl control, JSONObject jsonObject) {
        // The value is multiplied by 1000, so "polling":30 is stored as 30000; a missing key stays
        // 0.
        control.setPollingTime(jsonObject.optInt("polling", 0) * 1000);
        control.setPollingUrl(jsonObject.optString("polling_url", ""));
        
        JSONObject hTaskBar = jsonObject.optJSONObject("htaskbar");
        // Without htaskbar only the polling fields are set, and both menu lists stay as the model
        // created them.
        if (hTaskBar != null) {
           control.setElementCount(hTaskBar.optInt("count", 0));
           control.setDisplayTime(hTaskBar.optInt("display_time", 0));
            
           control.setBackgroundUrl(hTaskBar.optString("nav_cntrl_bg_url", ""));
           control.setBackgroundMd5(hTaskBar.optString("nav_cntrl_bg_md5", ""));

           control.setSemiBackgroundUrl(hTaskBar.optString("nav_cntrl_semi_open_bg_url", ""));
           control.setSemiBackgroundMd5(hTaskBar.optString("nav_cntrl_semi_open_bg_md5", ""));

           control.setCloseBackgroundUrl(hTaskBar.optString("nav_cntrl_close_bg_url", ""));
           control.setCloseBackgroundMd5(hTaskBar.optString("nav_cntrl_close_bg_md5", ""));

           control.setControlBackgroundUrl(hTaskBar.optString("nav_cntrl_control_bg_url", ""));
           control.setControlBackgroundMd5(hTaskBar.optString("nav_cntrl_control_bg_md5", ""));

           JSONArray jsonArray = hTaskBar.optJSONArray("items");
           if (jsonArray != null) {
               // The loop runs to count, not to the array's length. opt returns null past the end,
               // and only non-null results of deserialize are added; a count of 0 reads no items.
               for (int i = 0; i < control.getElementCount(); i++) {
                   JSONObject jsonItem = (JSONObject) jsonArray.opt(i);
                   MenuItem menuItem = menuItemParser.deserialize(jsonItem, null);

                   if (menuItem != null) {
                       control.getMenuItems().add(menuItem);

                       if (!menuItem.isAd()) {
                           control.getMenuItemsWithoutAd().add(menuItem);
                       }
                   }
               }
           }
        }
    }

    @Override
    protected NavigationControl newModel() {
        return new NavigationControl();
    }

    @Override
    public NavigationControl deserialize(JSONObject jsonObject, NavigationControl preparedModel) {
        NavigationControl navigationControl = super.deserialize(jsonObject, preparedModel);
        navigationControl = testingHelper.prepareTestData(2080, navigationControl, jsonObject);
        return navigationControl;
    }

}
