/*
 * Fills a SliderMaster with one SliderMasterItem per object in the "items" array. Each item gets
 * the slider cell id, the cell's action type, URL and image (with its MD5, width and height) and
 * two text lines.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SliderMasterParser extends SimpleJsonParserSerializer<SliderMaster> {

    @Override
    protected SliderMaster newModel() {
        return new SliderMaster();
    }

    @Override
    protected void doDeserialize(SliderMaster sliderMaster, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // A missing "items" array leaves the list empty.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (object != null) {
                    SliderMasterItem item = new SliderMasterItem();
                    // Every key is read as text with an empty default, so a missing key still
                    // yields an item; the image width and height stay strings too.
                    item.setSliderCellId(object.optString("slider_cell_id", ""));
                    item.setCellAtnType(object.optString("cell_atn_type", ""));
                    item.setCellAtnUrl(object.optString("cell_atn_url", ""));
                    item.setCellAtnImg(object.optString("cell_atn_img", ""));
                    item.setCellAtnImgMd5(object.optString("cell_atn_img_md5", ""));
                    item.setCellAtnImgWidth(object.optString("cell_atn_img_width", ""));
                    item.setCellAtnImgHeigh(object.optString("cell_atn_img_height", ""));
                    item.setLine1(object.optString("line1", ""));
                    item.setLine2(object.optString("line2", ""));
                    // Each item is marked loaded as soon as its keys are copied.
                    item.setLoadComplete(true);
                    sliderMaster.getSliderMasterItems().add(item);
                }
            }
        }
    }
}
