/*
 * Builds a PodcastCellMaster from a response with pre-roll video and audio ad settings and an
 * "items" array of podcast cells. Each cell goes through the injected PodcastCellItemParser.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pre-roll keys are those of the podcast episode list.
 */
public class PodcastCellMasterParser extends SimpleJsonParserSerializer<PodcastCellMaster> {

    @Inject
    private PodcastCellItemParser podcastCellItemParser;

    @Override
    protected PodcastCellMaster newModel() {
        return new PodcastCellMaster();
    }

    @Override
    protected void doDeserialize(PodcastCellMaster master, JSONObject jsonObject) {
        master.setAdPreRollVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id", ""));
        master.setAdPreRollVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id", ""));
        master.setAdPreRollVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters", ""));
        // pre_roll_audio_url has no ad_ prefix, unlike the three video keys above.
        master.setAdPreRollAudioUrl(jsonObject.optString("pre_roll_audio_url", ""));
        // The audio-or-video choice defaults to -1 and the restart timeout defaults to 0.
        // DownloadItemParser reads the same two keys with the same defaults.
        master.setPreRollAudioVideo(jsonObject.optInt("pre_roll_video_pre_roll_audio", -1));
        master.setPreRollAudioVideoRestartTimeout(jsonObject.optInt("ad_pre_roll_video_restart", 0));

        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // Without an "items" array the pre-roll settings read above are still kept.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                PodcastCellItem item = podcastCellItemParser.deserialize(jsonArray.optJSONObject(i), null);
                // Null results, such as those for non-object elements, are skipped.
                if (item != null) {
                    master.getItems().add(item);
                }
            }
        }
    }
}
