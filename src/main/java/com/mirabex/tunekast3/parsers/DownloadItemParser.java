/*
 * Converts a DownloadItem to and from JSON so downloads can be saved and restored. The episode is
 * nested through the injected EpisodeParser and the ad settings through the injected
 * AdInterstitialDataParser. Reading and writing use the same keys, so a saved item reads back with
 * the same fields. The podcast fields are strings, the pre-roll state and period are integers, and
 * the download state is two booleans.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.DownloadItem;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The episode and its ad settings are nested objects, written by their own parsers.
 */
public class DownloadItemParser extends SimpleJsonParserSerializer<DownloadItem> {

    @Inject
    private EpisodeParser episodeParser;

    @Inject
    private AdInterstitialDataParser adInterstitialDataParser;

    @Override
    protected DownloadItem newModel() {
        return new DownloadItem();
    }

    @Override
    protected void doDeserialize(DownloadItem item, JSONObject jsonObject) {
        // optJSONObject gives null when "episode" is absent or is not an object; whatever the
        // episode parser returns for that is stored as the episode.
        item.setEpisode(episodeParser.deserialize(jsonObject.optJSONObject("episode"), null));
        item.setPodcastId(jsonObject.optString("podcast_id", ""));
        item.setPodcastName(jsonObject.optString("podcast_name", ""));
        item.setPodcastDescription(jsonObject.optString("podcast_description", ""));
        item.setPodcastImgUrl(jsonObject.optString("podcast_img_url", ""));
        item.setPodcastImgMd5(jsonObject.optString("podcast_img_md5", ""));
        // Width and height stay strings in both directions; optString also turns a stored number
        // such as 300 into "300".
        item.setPodcastImgWidth(jsonObject.optString("podcast_img_width", ""));
        item.setPodcastImgHeight(jsonObject.optString("podcast_img_height", ""));
        item.setTrackName(jsonObject.optString("track_name", ""));
        item.setPodcastPreRollAudioUrl(jsonObject.optString("pre_roll_audio_url", ""));
        // The state defaults to -1 when its key is missing, the same default
        // PodcastCellMasterParser uses for this key.
        item.setPodcastPreRollAudioVideoState(jsonObject.optInt("pre_roll_video_pre_roll_audio", -1));
        // The restart period defaults to 0, the same default PodcastCellMasterParser uses for its
        // restart timeout.
        item.setPodcastPreRollVideoPeriod(jsonObject.optInt("ad_pre_roll_video_restart", 0));
        item.setAdInterstitialData(adInterstitialDataParser.deserialize(jsonObject.optJSONObject("ad_interstitial_data"), null));
        item.setFilePath(jsonObject.optString("file_path", ""));
        item.setDownloadComplete(jsonObject.optBoolean("download_complete", false));
        item.setDownloadErrors(jsonObject.optBoolean("download_errors", false));
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, DownloadItem item) throws JSONException {
        // A null episode is left out of the object rather than written. Reading such an object
        // gives whatever the episode parser returns for a null object.
        if (item.getEpisode() != null) {
            // The nested result is stored under "episode", the key doDeserialize reads back.
            jsonObject.put("episode", episodeParser.serialize(item.getEpisode(), null));
        }
        // If a string getter returns null, put removes the key, and reading the object back gives
        // an empty string for that field.
        jsonObject.put("podcast_id", item.getPodcastId());
        jsonObject.put("podcast_name", item.getPodcastName());
        jsonObject.put("podcast_description", item.getPodcastDescription());
        jsonObject.put("podcast_img_url", item.getPodcastImgUrl());
        jsonObject.put("podcast_img_md5", item.getPodcastImgMd5());
        jsonObject.put("podcast_img_width", item.getPodcastImgWidth());
        jsonObject.put("podcast_img_height", item.getPodcastImgHeight());
        jsonObject.put("track_name", item.getTrackName());
        jsonObject.put("pre_roll_audio_url", item.getPodcastPreRollAudioUrl());
        jsonObject.put("pre_roll_video_pre_roll_audio", item.getPodcastPreRollAudioVideoState());
        jsonObject.put("ad_pre_roll_video_restart", item.getPodcastPreRollVideoPeriod());
        // Same rule as for the episode: with no ad data, the "ad_interstitial_data" key is left
        // out.
        if (item.getAdInterstitialData() != null) {
            jsonObject.put("ad_interstitial_data", adInterstitialDataParser.serialize(item.getAdInterstitialData(), null));
        }
        jsonObject.put("file_path", item.getFilePath());
        // The two flags are written under download_complete and download_errors, the same keys
        // read back in doDeserialize with false as the default.
        jsonObject.put("download_complete", item.isDownloadComplete());
        jsonObject.put("download_errors", item.hasDownloadErrors());
    }
}
