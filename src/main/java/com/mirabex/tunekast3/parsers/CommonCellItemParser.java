/*
 * Fills a CommonCellItem from one cell object by copying nine string keys. The same parser serves
 * whole cells through CommonCellMasterParser and the shared part of podcast cells through
 * PodcastCellItemParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CommonCellItem;

import org.json.JSONObject;

/**
 * Every field defaults to "", since CommonCellItem.equals and hashCode need them all set.
 */
public class CommonCellItemParser extends SimpleJsonParserSerializer<CommonCellItem> {

    @Override
    protected CommonCellItem newModel() {
        return new CommonCellItem();
    }

    @Override
    protected void doDeserialize(CommonCellItem item, JSONObject jsonObject) {
        // Each missing key becomes an empty string, so none of the nine fields is left null by
        // this method.
        item.setCellId(jsonObject.optString("cell_id", ""));
        item.setCellImg(jsonObject.optString("cell_img", ""));
        item.setCellImgMd5(jsonObject.optString("cell_img_md5", ""));
        item.setCellText(jsonObject.optString("cell_text", ""));
        item.setCellTitle(jsonObject.optString("cell_title", ""));
        item.setCellSubtitle(jsonObject.optString("cell_subtitle", ""));
        item.setCellAtnUrl(jsonObject.optString("cell_atn_url", ""));
        // audio_url has no cell_ prefix; it is the same key the breaking-news and episode parsers
        // read.
        item.setAudioUrl(jsonObject.optString("audio_url", ""));
        item.setCellAtnDest(jsonObject.optString("cell_atn_dest", ""));
    }
}
