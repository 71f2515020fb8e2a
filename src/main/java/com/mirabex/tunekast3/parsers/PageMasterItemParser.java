/*
 * Converts one page block between JSON and a PageMasterItem in both directions, and fills in
 * defaults for some content types while reading. PageMasterParser uses it for every element of a
 * page's items array. Both methods can fill a prepared object instead of creating a new one;
 * serialize returns null for a null item, and deserialize skips all reading for a null object.
 * Reading uses the injected Context for localized default titles, calls parseProperties on the
 * finished item, and passes the result through TestingHelper.prepareTestData.
 */
package com.mirabex.tunekast3.parsers;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.verticalui.BlockFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMasterItemParser extends SimpleJsonParserSerializer<PageMasterItem> {

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private Context context;

    @Override
    public JSONObject serialize(PageMasterItem pageItem, JSONObject preparedData) {
        JSONObject jsonObject;

        if (pageItem == null) {
            jsonObject = null;
        } else {
            try {
                // When preparedData is given, the fields are written into the caller's object,
                // replacing keys of the same names, and that same object is returned.
                JSONObject result = preparedData;
                if (result == null) {
                    result = new JSONObject();
                }

                result.put("layout_nxt_scrn_title", pageItem.getLayoutNxtScrnTitle());
                result.put("layout_title", pageItem.getLayoutTitle());
                result.put("layout_img_url", pageItem.getLayoutTitleImageUrl());
                result.put("layout_img_url_md5", pageItem.getLayoutTitleImageMd5());
                result.put("layout_content", pageItem.getLayoutContent());
                result.put("layout_content_type", pageItem.getLayoutContentType());
                result.put("layout_style", pageItem.getLayoutStyle());
                result.put("layout_align", pageItem.getLayoutAlign());
                result.put("layout_poll", pageItem.getLayoutPoll());
                result.put("layout_display_text", pageItem.getLayoutDisplayText());
                result.put("layout_pause_duration", pageItem.getLayoutPauseDuration());
                result.put("layout_poll_url", pageItem.getLayoutPollUrl());
                // Booleans are written as 1 or 0, matching the == 1 test that deserialize uses to
                // read them back.
                result.put("layout_share", pageItem.isLayoutShare() ? 1 : 0);
                result.put("layout_pause_radio", pageItem.isLayoutPauseRadio() ? 1 : 0);

                // layout_poll_urls
                JSONArray jsonPollUrls = new JSONArray();
                for (String url : pageItem.getLayoutPollUrls()) {
                    jsonPollUrls.put(url);
                }
                result.put("layout_poll_urls", jsonPollUrls);

                // layout_more_url
                if (pageItem.getLayoutMoreUrls() != null && pageItem.getLayoutMoreUrls().size() > 0) {
                    // A non-empty url list is written as an array, otherwise the single url as a
                    // string; these are the two shapes deserialize accepts. For example, ["a","b"]
                    // is read back into the list, while an empty list falls back to
                    // getLayoutMoreUrl().
                    JSONArray layoutMoreUrls = new JSONArray();
                    for (String url : pageItem.getLayoutMoreUrls()) {
                        layoutMoreUrls.put(url);
                    }
                    result.put("layout_more_url", layoutMoreUrls);
                } else {
                    result.put("layout_more_url", pageItem.getLayoutMoreUrl());
                }

                result.put("layout_more_dest", pageItem.getLayoutMoreDest());

                jsonObject = result;
            } catch (JSONException e) {
                // On a JSONException the caller gets null rather than a partly filled object,
                // though a given preparedData may already hold the fields written before the
                // failure.
                jsonObject = null;
                LogFactory.get().e(getClass(), "Fail to serialize : " + pageItem, e);
            }
        }

        return jsonObject;
    }

    @Override
    public PageMasterItem deserialize(JSONObject jsonObject, PageMasterItem preparedModel) {
        PageMasterItem pageItem;

        if (jsonObject == null) {
            pageItem = null;
        } else {
            // A prepared model is filled in place. The list fields further down are extended with
            // add(), so entries it already holds stay ahead of the new ones.
            if (preparedModel == null) {
                pageItem = new PageMasterItem();
            } else {
                pageItem = preparedModel;
            }

            pageItem.setLayoutNxtScrnTitle(jsonObject.optString("layout_nxt_scrn_title", ""));
            pageItem.setLayoutTitle(jsonObject.optString("layout_title", ""));

            pageItem.setLayoutTitleImageUrl(jsonObject.optString("layout_img_url", ""));
            pageItem.setLayoutTitleImageMd5(jsonObject.optString("layout_img_url_md5", ""));

            pageItem.setLayoutContent(jsonObject.optString("layout_content", ""));

            pageItem.setLayoutContentType(jsonObject.optString("layout_content_type", ""));

            pageItem.setLayoutStyle(jsonObject.optString("layout_style", ""));
            pageItem.setLayoutAlign(jsonObject.optString("layout_align", ""));
            pageItem.setLayoutPoll(jsonObject.optInt("layout_poll", 0));
            // A missing value defaults to 1; the int is narrowed to a byte, so 200 would be stored
            // as -56.
            pageItem.setLayoutDisplayText((byte) jsonObject.optInt("layout_display_text", 1));

            pageItem.setLayoutPauseDuration(jsonObject.optInt("layout_pause_duration", 0));

            pageItem.setLayoutPollUrl(jsonObject.optString("layout_poll_url", ""));

            // Any value other than 1, including 2 or a missing key, reads as false.
            pageItem.setLayoutShare(jsonObject.optInt("layout_share", 0) == 1);

            pageItem.setLayoutPauseRadio(jsonObject.optInt("layout_pause_radio", 0) == 1);

            JSONArray jsonPollUrls = jsonObject.optJSONArray("layout_poll_urls");
            if (jsonPollUrls != null) {
                for (int i = 0; i < jsonPollUrls.length(); i++) {
                    pageItem.getLayoutPollUrls().add(jsonPollUrls.optString(i, ""));
                }
            }

            // "layout_more_url" may be either a single url or an array of urls,
            // thus it is read as a plain Object
            Object jsonMoreUrls = jsonObject.opt("layout_more_url");
            // An explicit JSON null arrives as JSONObject.NULL, not Java null, so it takes the
            // toString branch and is stored as the text "null"; a number such as 42 is stored as
            // "42".
            if (jsonMoreUrls != null) {
                if (jsonMoreUrls instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray)jsonMoreUrls;
                    for (int i = 0; i < jsonArray .length(); i++) {
                        pageItem.getLayoutMoreUrls().add(jsonArray.optString(i, ""));
                    }
                } else {
                    pageItem.setLayoutMoreUrl(jsonMoreUrls.toString());
                }
            } else {
                pageItem.setLayoutMoreUrl("");
            }

            pageItem.setLayoutMoreDest(jsonObject.optString("layout_more_dest", ""));

            // podcast blocks always lead to the podcast shows
            if ("podcast".equalsIgnoreCase(pageItem.getLayoutContent())) {
                // This runs after layout_more_dest is read, so it overrides any destination from
                // the JSON; the content match ignores case.
                pageItem.setLayoutMoreDest("podcast_shows");
            }

            // weather and traffic blocks get a default title and in-app link when none is given
            if (BlockFactory.BlockContentTypes.NAME_RSS_WEATHER.equalsIgnoreCase(pageItem.getLayoutContent())) {
                // Only an empty title is replaced, using the localized weather title from
                // resources. The in-app link goes into the list form, so this item would serialize
                // layout_more_url as an array.
                if (TextUtils.isEmpty(pageItem.getLayoutNxtScrnTitle())) {
                    pageItem.setLayoutNxtScrnTitle(context.getString(R.string.weather_title));
                }

                if (TextUtils.isEmpty(pageItem.getAnyLayoutMoreUrl())) {
                    pageItem.getLayoutMoreUrls().add("inapp://open/weather");
                }
            } else if (BlockFactory.BlockContentTypes.NAME_RSS_TRAFFIC.equalsIgnoreCase(pageItem.getLayoutContent())) {
                if (TextUtils.isEmpty(pageItem.getLayoutNxtScrnTitle())) {
                    pageItem.setLayoutNxtScrnTitle(context.getString(R.string.traffic_local_traffic_label));
                }

                if (TextUtils.isEmpty(pageItem.getAnyLayoutMoreUrl())) {
                    pageItem.getLayoutMoreUrls().add("inapp://open/traffic");
                }
            }

            // Called only after every field above has been set, including the content-type
            // defaults.
            pageItem.parseProperties();
        }

        // Runs even when jsonObject is null, so for null input the result is whatever the hook
        // returns for a null item.
        pageItem = testingHelper.prepareTestData(2066, pageItem, jsonObject, preparedModel);

        System.gc();
        return pageItem;
    }

}
