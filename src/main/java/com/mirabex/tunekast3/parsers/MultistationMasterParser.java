/*
 * Turns a multistation page's JSON text into a MultistationMaster: page-level fields, one
 * MultistationItem per element of items, and a tab list split from a single string. Each item
 * element is turned back into text and handed to the injected MultistationItemParser. Both the
 * parsed JSONObject and the finished master pass through TestingHelper.prepareTestData, and the
 * returned object replaces the one given.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMasterParser implements Parser<MultistationMaster> {

    @Inject
    private MultistationItemParser multistationItemParser;

    @Inject
    private TestingHelper testingHelper;

    @Override
    public MultistationMaster parse(String source) {
        MultistationMaster master = new MultistationMaster();
        if (!TextUtils.isEmpty(source)) {
            try {
                JSONObject jsonObject = new JSONObject(source);
                // The object returned by the test hook replaces the parsed one before any field is
                // read, so every value below comes from it.
                jsonObject = testingHelper.prepareTestData(1111, jsonObject);
                master.setCachePriod(jsonObject.optInt("cache_period", 0));
                master.setListMd5(jsonObject.optString("list_md5"));
                master.setCachePollUrl(jsonObject.optString("cache_poll_url"));

                master.setTimeTaken(jsonObject.optLong("time_taken"));

                master.setPageName(jsonObject.optString("page_name", ""));
                // Missing keys default to -1 for the update time and to null for the station id
                // and title, unlike the empty strings used elsewhere.
                master.setLastUpdateTime(jsonObject.optLong("last_update_time", -1));
                master.setLastPlayedStationId(jsonObject.optString("last_played_station_id", null));
                master.setPageTitle(jsonObject.optString("page_title", null));

                JSONArray items = jsonObject.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemData = (JSONObject) items.get(i);

                        MultistationItem item = multistationItemParser.parse(itemData.toString());
                        master.addCurrentMasterItem(item);
                    }
                }

                String tabData = jsonObject.optString("tabs");

                if (!TextUtils.isEmpty(tabData)) {
                    // split takes a regex, hence the escaped bar. "News|Music" gives two tabs,
                    // while "|" gives an empty array because trailing empty strings are dropped,
                    // so the tabs end up null.
                    String[] tabs = tabData.split("\\|");
                    if (tabs != null && tabs.length > 0) {
                        master.setTabs(tabs);
                    } else {
                        master.setTabs(null);
                    }
                } else {
                    master.setTabs(null);
                }

                master.setJsonData(source);
                master.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(MultistationMaster.class, "MultistationMaster Parser error ", e);
            }
        }
        // Runs even for empty input or after a parse error, when the master is blank and not
        // marked load-complete.
        master = testingHelper.prepareTestData(2090, master, source);
        System.gc();
        return master;
    }
}
