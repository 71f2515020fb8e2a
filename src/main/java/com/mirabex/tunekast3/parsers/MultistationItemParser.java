/*
 * Builds a MultistationItem from one station or podcast entry's JSON text, copying each key into
 * the item with empty-string defaults and keeping the raw text on the item.
 * MultistationMasterParser calls parse once per element of its items array. After the fields are
 * set and the item is marked load-complete, it is handed to TestingHelper.prepareTestData, and
 * whatever that returns is the result.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationItemParser implements Parser<MultistationItem> {

    @Inject
    private TestingHelper testingHelper;

    @Override
    public MultistationItem parse(String jsonDataString) {
        MultistationItem item = new MultistationItem();

        // Empty or null text skips all parsing, so the caller gets a blank item that is never
        // marked load-complete here. Malformed text makes the JSONObject constructor throw before
        // any field is set, with the same result after the error is logged.
        if (!TextUtils.isEmpty(jsonDataString)) {
            try {
                JSONObject jsonObject =  new JSONObject(jsonDataString);
                item.setJsonData(jsonDataString);
                item.setStationId(jsonObject.optString("station_id", ""));
                item.setDisplayStationName(jsonObject.optString("display_station_name", ""));
                item.setStationName(jsonObject.optString("station_name", ""));

                item.setGenreName(jsonObject.optString("genre_name", ""));
                item.setGenreNameSpa(jsonObject.optString("genre_name_spa", ""));
                item.setCity(jsonObject.optString("city", ""));
                item.setState(jsonObject.optString("state", ""));

                item.setIcon(jsonObject.optString("icon", ""));
                item.setIconMd5(jsonObject.optString("icon_md5", ""));

                item.setText1(jsonObject.optString("text1", ""));
                item.setText2(jsonObject.optString("text2", ""));

                // "nxt_srn_url" is read first, "nxt_scrn_url" is the fallback
                String nextScreenUrl = jsonObject.optString("nxt_srn_url", "");
                // For example, {"nxt_scrn_url":"x"} with no nxt_srn_url key yields "x".
                if (TextUtils.isEmpty(nextScreenUrl)) {
                    nextScreenUrl = jsonObject.optString("nxt_scrn_url", "");
                }

                item.setNxtSrnUrl(nextScreenUrl);
                //parse the podcast information

                item.set_podcastId(jsonObject.optString("podcast_id"));

                // optString without a default returns an empty string for a missing key, the same
                // as the explicit defaults above.
                item.set_podcastLine1(jsonObject.optString("line1"));
                item.set_podcastLine2(jsonObject.optString("line2"));
                item.set_podcastLine3(jsonObject.optString("line3"));

                item.set_podcastImgUrl(jsonObject.optString("img_url"));
                item.set_podcastImgMd5(jsonObject.optString("img_md5"));

                // Reads only nxt_scrn_url, without the fallback used above, so an entry carrying
                // just nxt_srn_url leaves this empty.
                item.set_podcastNextScreenUrl(jsonObject.optString("nxt_scrn_url"));

                item.setLoadComplete(true);

                item = testingHelper.prepareTestData(2095, item, jsonObject);
            } catch (JSONException e) {
                LogFactory.get().e(MultistationItem.class, "MultistationItem Parser error ", e);
            }
        }

        System.gc();
        return item;
    }

}
