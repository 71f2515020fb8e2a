/*
 * Converts a menu entry between its JSON form and a MenuItem, with one layout for advertising
 * entries and another for navigation entries. newModel and the two do-methods are the hooks this
 * class supplies to SimpleJsonParserSerializer. The layout is chosen by the name field when
 * reading and by isAd() when writing. Ad fields go through serializeAdProperties and
 * deserializeAdProperties under the "ad_" prefix.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MenuItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemParser extends SimpleJsonParserSerializer<MenuItem> {

    @Override
    protected MenuItem newModel() {
        return new MenuItem();
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, MenuItem menuItem) throws JSONException {
        jsonObject.put("name", menuItem.getName());
        jsonObject.put("event_name", menuItem.getEventName().getAnalyticsEventName());

        // Ad items write only name, event name and the "ad_"-prefixed properties, none of the
        // screen fields below.
        if (menuItem.isAd()) {
            serializeAdProperties(menuItem.getAdProperties(), "ad_", jsonObject);
        } else {
            jsonObject.put("nxt_scrn_title", menuItem.getNextScreenTitle());
            jsonObject.put("enabled_url", menuItem.getEnableUrl());
            jsonObject.put("enabled_md5", menuItem.getEnableMd5());
            jsonObject.put("nxt_scrn_url", menuItem.getNextScreenUrl());
            jsonObject.put("view_scrn", menuItem.getViewScreen());
            jsonObject.put("view_type", menuItem.getViewType());
            jsonObject.put("base_menu_pos", menuItem.getBaseMenuPosition());
            jsonObject.put("app_ref_name", menuItem.getAppRefName());
        }
    }

    @Override
    protected void doDeserialize(MenuItem menuItem, JSONObject jsonObject) {
        // A missing name becomes empty, which counts as a navigation entry below; a missing
        // event_name is passed on as null.
        String name = jsonObject.optString("name", "");
        menuItem.getEventName().setAnalyticsEventName(jsonObject.optString("event_name", null));

        // True for every name except exactly "ad", compared case-sensitively, so an empty name or
        // "Ad" both take the navigation branch.
        if (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(name) && !name.equals("ad"))) {
            menuItem.setName(name);
            menuItem.setNextScreenTitle(jsonObject.optString("nxt_scrn_title", ""));

            String enableUrl = jsonObject.optString("enabled_url", "");
            String enabledMd5 = jsonObject.optString("enabled_md5", "");
            String notSet = "";
            // The md5 is stored only together with a non-empty url; with no url both setters are
            // skipped and notSet becomes "Enabled", so the log reads "no urls(Enabled)".
            if (!TextUtils.isEmpty(enableUrl)) {
                menuItem.setEnableUrl(enableUrl);
                menuItem.setEnableMd5(enabledMd5);
            } else {
                notSet += "Enabled";
            }

            if (!TextUtils.isEmpty(notSet)) {
                LogFactory.get().e(getClass(), "Parse navigation control - no urls(" + notSet + "). item=" + jsonObject);
            }

            menuItem.setAppRefName(jsonObject.optString("app_ref_name", ""));
            menuItem.setNextScreenUrl(jsonObject.optString("nxt_scrn_url", ""));
            menuItem.setViewScreen(jsonObject.optString("view_scrn", ""));
            menuItem.setViewType(jsonObject.optString("view_type", ""));
            menuItem.setBaseMenuPosition(jsonObject.optString("base_menu_pos", ""));
        } else {
            menuItem.setName(jsonObject.optString("name", ""));
            deserializeAdProperties(menuItem.getAdProperties(), "ad_", jsonObject);
        }
    }
}
