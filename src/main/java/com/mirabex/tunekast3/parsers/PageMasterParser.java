/*
 * Converts a whole page between JSON and a PageMaster: page id and name, banner and pre-roll video
 * ad settings, an items md5, and an ordered list of blocks. Each block goes through the injected
 * PageMasterItemParser, one call per element, in array order. While reading, a TestingHelper
 * feature flag can splice a synthetic block into the items before they are parsed. The finished
 * page then passes through TestingHelper.prepareTestData.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMasterParser extends SimpleJsonParserSerializer<PageMaster> {

    @Inject
    private PageMasterItemParser pageMasterItemParser;

    @Inject
    private TestingHelper testingHelper;

    @Override
    public JSONObject serialize(PageMaster pageMaster, JSONObject preparedData) {
        JSONObject jsonObject;

        if (pageMaster == null) {
            jsonObject = null;
        } else {
            // A given preparedData object is filled in place and returned, with keys of the same
            // names replaced.
            JSONObject result = preparedData;
            if (result == null) {
                result = new JSONObject();
            }

            try {
                result.put("page_id", pageMaster.getPageId());
                result.put("page_name", pageMaster.getPageName());
                result.put("ad_site_id", pageMaster.getAdSiteId());
                result.put("ad_partner_id", pageMaster.getAdPartnerId());
                result.put("ad_parameters", pageMaster.getAdParamaters());
                result.put("ad_width", pageMaster.getAdWidth());
                result.put("ad_height", pageMaster.getAdHeight());
                result.put("ad_poll", pageMaster.getAdPoll());
                result.put("items_md5", pageMaster.getItemsMd5());
                result.put("ad_pre_roll_video_site_id", pageMaster.getAdVideoSiteId());
                result.put("ad_pre_roll_video_partner_id", pageMaster.getAdVideoPartnerId());
                result.put("ad_pre_roll_video_parameters", pageMaster.getAdVideoParameters());

                JSONArray jsonArray = new JSONArray();
                for (PageMasterItem item : pageMaster.getPageItems()) {
                    // Each block is written into a fresh object. An item whose serialization fails
                    // yields null from the item parser, and that null is what goes into the array.
                    JSONObject jsonItem  = pageMasterItemParser.serialize(item, null);
                    jsonArray.put(jsonItem);
                }
                result.put("items", jsonArray);

                jsonObject = result;
            } catch (JSONException e) {
                jsonObject = null;
                LogFactory.get().e(getClass(), "Fail to serialize : " + pageMaster, e);
            }
        }

        return jsonObject;
    }

    @Override
    public PageMaster deserialize(JSONObject jsonObject, PageMaster preparedModel) {
        PageMaster pageMaster;

        if (jsonObject == null) {
            pageMaster = null;
        } else {
            if (preparedModel == null) {
                pageMaster = new PageMaster();
            } else {
                pageMaster = preparedModel;
            }

            pageMaster.setPageId(jsonObject.optString("page_id", ""));

            pageMaster.setPageName(jsonObject.optString("page_name", ""));

            pageMaster.setAdSiteId(jsonObject.optString("ad_site_id", ""));
            pageMaster.setAdPartnerId(jsonObject.optString("ad_partner_id", ""));

            pageMaster.setAdParamaters(jsonObject.optString("ad_parameters", ""));
            pageMaster.setAdWidth(jsonObject.optString("ad_width", ""));
            pageMaster.setAdHeight(jsonObject.optString("ad_height", ""));
            // A missing ad_poll defaults to -1, not 0.
            pageMaster.setAdPoll(jsonObject.optInt("ad_poll", -1));

            pageMaster.setItemsMd5(jsonObject.optString("items_md5", ""));

            pageMaster.setAdVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id", ""));
            pageMaster.setAdVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id", ""));
            pageMaster.setAdVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters", ""));

            JSONArray jsonArray = jsonObject.optJSONArray("items");
            if (jsonArray != null) {
                // block testing
                if (testingHelper.isEnabled(TestingHelper.FEATURE_TEST_BLOCK)) {
                    // The values are strings, but the item parser's optInt converts numeric
                    // strings, so a layout_pause_duration of "30" is read as 30.
                    JSONObject jsonTestBlock = new JSONObject();
                    try {
                        jsonTestBlock.put("layout_title", "Testing block");
                        jsonTestBlock.put("layout_content", "testing");
                        jsonTestBlock.put("layout_style", "1");
                        jsonTestBlock.put("layout_pause_duration", "30");

                        // insert the testing block
                        // actually not elegant but more convenient
                        JSONArray jsonItemsList = new JSONArray();
                        // The block is placed before the element at index 2, so items [a,b,c,d]
                        // become [a,b,T,c,d]. With two or fewer items, i never reaches 2 and
                        // nothing is inserted.
                        int testIndex = 2;
                        // k is the write position in the new array; once the block is in, it runs
                        // one ahead of i.
                        int k = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i == testIndex) {
                                jsonItemsList.put(k, jsonTestBlock);
                                k++;
                            }
                            jsonItemsList.put(k, jsonArray.get(i));
                            k++;
                        }
                        // This assignment happens only after the whole copy succeeds, so if an
                        // exception ends the loop early, the original array is parsed unchanged.
                        jsonArray = jsonItemsList;
                    } catch (JSONException e) {
                        LogFactory.get().e(PageMasterParser.class, "fail to create Testing block Json");
                    }
                }

                // A non-object element makes optJSONObject return null. The item parser then skips
                // reading, and whatever its test hook returns for that null is added.
                for (int i = 0; i < jsonArray.length(); i++) {
                    PageMasterItem item = pageMasterItemParser.deserialize(jsonArray.optJSONObject(i), null);
                    pageMaster.addPageItem(item);
                }
            }

            // Set whenever jsonObject is non-null, even when there is no items array.
            pageMaster.setLoadComplete(true);
        }

        // Also runs for null input, when pageMaster is null.
        pageMaster = testingHelper.prepareTestData(2065, pageMaster, jsonObject, preparedModel);
        System.gc();
        return pageMaster;
    }

}
