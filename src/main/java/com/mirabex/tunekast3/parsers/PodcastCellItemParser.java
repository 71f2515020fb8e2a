/*
 * Fills a PodcastCellItem in two passes. First the shared cell keys go through the injected
 * CommonCellItemParser, then the episode_ keys are copied onto the same object.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastCellItem;
import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * The common cell keys plus the episode_ keys.
 */
public class PodcastCellItemParser extends SimpleJsonParserSerializer<PodcastCellItem> {

    @Inject
    private CommonCellItemParser commonCellItemParser;

    @Override
    protected PodcastCellItem newModel() {
        return new PodcastCellItem();
    }

    @Override
    protected void doDeserialize(PodcastCellItem item, JSONObject jsonObject) {
        // item is passed as the target, so the common cell fields are set on this object; the
        // return value is ignored.
        commonCellItemParser.deserialize(jsonObject, item);
        // Each episode_ key that is missing becomes an empty string, like the common cell keys.
        item.setEpisodeId(jsonObject.optString("episode_id", ""));
        item.setEpisodePodcastId(jsonObject.optString("episode_podcast_id", ""));
        item.setEpisodeTitle(jsonObject.optString("episode_title", ""));
        item.setEpisodeSubtitle(jsonObject.optString("episode_subtitle", ""));
        item.setEpisodeImageUrl(jsonObject.optString("episode_img_url", ""));
        item.setEpisodeImageMd5(jsonObject.optString("episode_img_md5", ""));
        item.setEpisodeNextScreemUrl(jsonObject.optString("episode_nxt_scrn_url", ""));
    }
}
