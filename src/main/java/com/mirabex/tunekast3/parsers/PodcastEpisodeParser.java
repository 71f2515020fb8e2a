/*
 * Reads a podcast page's JSON into a PodcastEpisode. Flat keys fill its ad, pre-roll and page
 * fields, and each element of the items array is re-encoded and handed to the injected
 * EpisodeParser. Unlike the base-class parsers, it always returns a model, and it stores the raw
 * input string on that model before reading any field. The end-of-list flag is derived when the
 * JSON leaves it out, and the finished model passes through the testing helper.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeParser implements Parser<PodcastEpisode> {

    /**
     * Injected by RoboGuice when the factory builds this parser; parse calls it once per item.
     */
    @Inject
    private EpisodeParser episodeParser;
    @Inject
    private TestingHelper testingHelper;

    @Override
    public PodcastEpisode parse(String data) {
        // Created up front so that empty input or a JSON error still returns a non-null model,
        // only without the load-complete flag.
        PodcastEpisode podcastEpisode = new PodcastEpisode();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Stored as soon as the string proves to be valid JSON, so it is kept even if a
                // later step throws.
                podcastEpisode.setJsonData(data);

                podcastEpisode.setAdInterstitialImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
                podcastEpisode.setAdInterstitialImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
                podcastEpisode.setAdInterstitialImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));
                podcastEpisode.setAdInterstitialImageWidth(jsonObject.optString("ad_interstitial_image_width", ""));
                podcastEpisode.setAdInterstitialImageHeight(jsonObject.optString("ad_interstitial_image_height", ""));

                podcastEpisode.setAdListSiteId(jsonObject.optString("ad_list_site_id", ""));
                podcastEpisode.setAdListPartnerId(jsonObject.optString("ad_list_partner_id", ""));
                podcastEpisode.setAdListParameters(jsonObject.optString("ad_list_parameters", ""));
                podcastEpisode.setAdListWidth(jsonObject.optString("ad_list_width", ""));
                podcastEpisode.setAdListHeight(jsonObject.optString("ad_list_height", ""));
                podcastEpisode.setAdListPollTime(jsonObject.optString("ad_list_poll", ""));

                // Defaults to -1 when absent, so a missing flag can be told apart from 0; the
                // restart timeout below defaults to 0.
                podcastEpisode.setPreRollVideoPreRollAudio(jsonObject.optInt("pre_roll_video_pre_roll_audio", -1));
                podcastEpisode.setPreRollVideoRestartTimeout(jsonObject.optInt("ad_pre_roll_video_restart", 0));
                // These optString calls have no fallback argument, which in org.json still gives
                // an empty string for a missing key.
                podcastEpisode.setPreRollVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id"));
                podcastEpisode.setPreRollVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id"));
                podcastEpisode.setPreRollVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters"));
                podcastEpisode.setPreRollAudioUrl(jsonObject.optString("pre_roll_audio_url"));

                podcastEpisode.setPodcastId(jsonObject.optString("podcast_id", ""));
                // The generic line1 and line2 keys carry the podcast's name and description.
                podcastEpisode.setPodcastName(jsonObject.optString("line1", ""));
                podcastEpisode.setPodcastDescription(jsonObject.optString("line2", ""));
                podcastEpisode.setImgUrl(jsonObject.optString("img_url", ""));
                podcastEpisode.setImgUrlMd5(jsonObject.optString("img_md5", ""));
                podcastEpisode.setImgWidth(jsonObject.optString("img_width", ""));
                podcastEpisode.setImgHeight(jsonObject.optString("img_height", ""));
                podcastEpisode.setPageName(jsonObject.optString("page_name", ""));
                podcastEpisode.setNextListUrl(jsonObject.optString("nxt_lst_url", ""));
                podcastEpisode.setSearchUrl(jsonObject.optString("podcast_epsiode_search_url", ""));
                podcastEpisode.setName(jsonObject.optString("internal_name", ""));
                podcastEpisode.setVideo(jsonObject.optBoolean("internal_video", false));

                String eol = jsonObject.optString("eol", "");

                JSONArray jsonArray = jsonObject.optJSONArray("items");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws for an element that is not an object. The catch
                        // below then ends parsing, so that episode and all later ones are skipped,
                        // and eol and load-complete stay unset.
                        JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                        Episode episode = episodeParser.parse(itemJsonObject.toString());
                        podcastEpisode.addEpisode(episode);
                    }
                }
                if (TextUtils.isEmpty(eol)) {
                    // Without an explicit eol, a non-empty items array gives 0 and a missing or
                    // empty array gives 1; for example, five items yield 0.
                    eol = jsonArray != null && jsonArray.length() > 0 ? "0" : "1";
                }
                podcastEpisode.setEol(eol);
                podcastEpisode.setLoadComplete(true);

            } catch (JSONException e) {
                // The partly filled model is kept and still returned.
                LogFactory.get().e(PodcastEpisodeParser.class, "PodcastEpisode Parser error ", e);
            }
        }


        // Runs for every outcome, including empty input, and receives the raw string. Its return
        // value replaces the model.
        podcastEpisode = testingHelper.prepareTestData(2070, podcastEpisode, data);

        System.gc();
        return podcastEpisode;
    }

}
