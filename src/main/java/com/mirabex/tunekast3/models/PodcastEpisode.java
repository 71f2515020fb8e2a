/*
 * Holds one page of a podcast's episodes together with the podcast's name, image, search URL and
 * its interstitial, list and pre-roll ad settings. The episodes sit inside an
 * IterationLoadingItems, which also keeps the next page URL and the end-of-list state. copyFrom
 * merges in further pages: it appends their episodes and takes over their paging state and
 * settings. extractPreRollVideoData turns the pre-roll video strings into an ad object.
 * getJsonData writes the stored form by adding name and video to the inherited jsonData text.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of the episodes of a podcast, with the podcast's own data, its ad settings and the URL
 * of the next page. The stored form adds internal_name and internal_video to the server JSON.
 */
public class PodcastEpisode extends BaseModel {

    private static final long serialVersionUID = -6317842750092256041L;

    /**
     * Episodes and paging state live together in this one object, and the episode, size, next URL
     * and eol methods below all delegate to it.
     */
    private IterationLoadingItems<Episode> episodes = new IterationLoadingItems<Episode>();

    /**
     * The interstitial image ad strings have only setters, and copyFrom is the only place in this
     * class that reads them.
     */
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    /**
     * The list ad strings, poll time included, are kept and returned as strings; no number is
     * parsed from them here.
     */
    private String adListSiteId;
    private String adListPartnerId;
    private String adListParameters;
    private String adListWidth;
    private String adListHeight;
    private String adListPollTime;
    private int preRollVideoPreRollAudio;
    private int preRollVideoRestartTimeout;
    private String preRollVideoPartnerId;
    private String preRollVideoSiteId;
    private String preRollVideoParameters;
    private String preRollAudioUrl;
    private String podcastId;
    private String podcastName;
    private String podcastDescription;
    private String imgUrl;
    private String imgUrlMd5;
    private String imgWidth;
    private String imgHeight;
    /**
     * pageName and searchUrl are taken over from each merged page, like the podcast fields.
     */
    private String pageName;
    private String searchUrl;
    /**
     * name and video are left out of copyFrom, so a merge keeps this page's values. getJsonData
     * writes them as internal_name and internal_video.
     */
    private String name;
    private boolean video;

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getAdListSiteId() {
        return adListSiteId;
    }

    public void setAdListSiteId(String adListSiteId) {
        this.adListSiteId = adListSiteId;
    }

    public String getAdListPartnerId() {
        return adListPartnerId;
    }

    public void setAdListPartnerId(String adListPartnerId) {
        this.adListPartnerId = adListPartnerId;
    }

    public String getAdListParameters() {
        return adListParameters;
    }

    public void setAdListParameters(String adListParameters) {
        this.adListParameters = adListParameters;
    }

    public String getAdListWidth() {
        return adListWidth;
    }

    public void setAdListWidth(String adListWidth) {
        this.adListWidth = adListWidth;
    }

    public String getAdListHeight() {
        return adListHeight;
    }

    public void setAdListHeight(String adListHeight) {
        this.adListHeight = adListHeight;
    }

    public String getAdListPollTime() {
        return adListPollTime;
    }

    public void setAdListPollTime(String adListPollTime) {
        this.adListPollTime = adListPollTime;
    }

    public int getPreRollVideoPreRollAudio() {
        return preRollVideoPreRollAudio;
    }

    public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio) {
        this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
    }

    public int getPreRollVideoRestartTimeout() {
        return preRollVideoRestartTimeout;
    }

    public void setPreRollVideoRestartTimeout(int preRollVideoRestartTimeout) {
        this.preRollVideoRestartTimeout = preRollVideoRestartTimeout;
    }

    public void setPreRollVideoPartnerId(String preRollVideoPartnerId) {
        this.preRollVideoPartnerId = preRollVideoPartnerId;
    }

    public void setPreRollVideoSiteId(String preRollVideoSiteId) {
        this.preRollVideoSiteId = preRollVideoSiteId;
    }

    public void setPreRollVideoParameters(String preRollVideoParameters) {
        this.preRollVideoParameters = preRollVideoParameters;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getPodcastDescription() {
        return podcastDescription;
    }

    public void setPodcastDescription(String podcastDescription) {
        this.podcastDescription = podcastDescription;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrlMd5() {
        return imgUrlMd5;
    }

    public void setImgUrlMd5(String imgUrlMd5) {
        this.imgUrlMd5 = imgUrlMd5;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
    /**
     * The name of a pre-roll state: 0 plays the video and the audio pre-roll, 1 only one of them.
     */
    public static String stateName(int state) {
        // Any value other than 0 or 1 prints with its number: stateName(2) gives "NONE(2)" and
        // stateName(-1) gives "NONE(-1)".
        switch (state) {
            case 0:
                return "BOTH";
            case 1:
                return "ONE";
            default:
                return "NONE(" + state + ")";
        }
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes.getItems();
    }

    public void addEpisode(Episode episode) {
        // Null episodes are dropped, so this method never adds a null to the list.
        if (episode != null) {
            episodes.getItems().add(episode);
        }
    }

    public int getSize() {
        // Size, next URL and eol all come from the paging object. setEol takes a string while
        // isEol returns a boolean, and the step between them is not in this class.
        return episodes.size();
    }

    public String getNextListUrl() {
        return episodes.getNextItemsUrl();
    }

    public void setNextListUrl(String nextListUrl) {
        episodes.setNextItemsUrl(nextListUrl);
    }

    public void setEol(String eol) {
        episodes.setEol(eol);
    }

    public boolean isEol() {
        return episodes.isEol();
    }

    /**
     * The pre-roll video ad of the podcast, or null when it has no site and partner id.
     */
    public AdInterstitialData extractPreRollVideoData() {
        AdInterstitialData data = null;
        // Either id alone is enough. With site "s" and a null partner, this returns data holding
        // site "s", a null partner, the stored parameters and load-complete set. With both ids
        // empty or null, it returns null.
        if (!TextUtils.isEmpty(preRollVideoSiteId) || !TextUtils.isEmpty(preRollVideoPartnerId)) {
            data = new AdInterstitialData();
            data.setSiteId(preRollVideoSiteId);
            data.setPartnerId(preRollVideoPartnerId);
            data.setParameters(preRollVideoParameters);
            data.setLoadComplete(true);
        }
        return data;
    }

    /**
     * Takes a further page: its episodes are added to these, its paging state and data replace
     * these.
     */
    public void copyFrom(PodcastEpisode page) {
        // A null page is ignored and leaves this page unchanged.
        if (page == null) {
            return;
        }
        // Every ad, pre-roll, podcast and page field is overwritten, even with null, so the latest
        // page's values win.
        adInterstitialImageSiteId = page.adInterstitialImageSiteId;
        adInterstitialImagePartnerId = page.adInterstitialImagePartnerId;
        adInterstitialImageParameters = page.adInterstitialImageParameters;
        adInterstitialImageWidth = page.adInterstitialImageWidth;
        adInterstitialImageHeight = page.adInterstitialImageHeight;
        adListSiteId = page.adListSiteId;
        adListPartnerId = page.adListPartnerId;
        adListParameters = page.adListParameters;
        adListWidth = page.adListWidth;
        adListHeight = page.adListHeight;
        adListPollTime = page.adListPollTime;
        preRollVideoPreRollAudio = page.preRollVideoPreRollAudio;
        preRollVideoRestartTimeout = page.preRollVideoRestartTimeout;
        preRollVideoPartnerId = page.preRollVideoPartnerId;
        preRollVideoSiteId = page.preRollVideoSiteId;
        preRollVideoParameters = page.preRollVideoParameters;
        preRollAudioUrl = page.preRollAudioUrl;
        podcastId = page.podcastId;
        podcastName = page.podcastName;
        podcastDescription = page.podcastDescription;
        imgUrl = page.imgUrl;
        imgUrlMd5 = page.imgUrlMd5;
        imgWidth = page.imgWidth;
        imgHeight = page.imgHeight;
        pageName = page.pageName;
        searchUrl = page.searchUrl;
        // Episodes are appended, not replaced. A page of 20 merged with a next page of 20 gives
        // 40, and merging the same page twice adds its episodes twice.
        episodes.getItems().addAll(page.getEpisodes());
        // The next URL and eol come from the merged page, so the next load follows on from that
        // page.
        episodes.setNextItemsUrl(page.episodes.getNextItemsUrl());
        episodes.setEol(page.episodes.getEol());
    }

    @Override
    public String getJsonData(Context context) {
        // Starts from the inherited jsonData, so a null text or a parse failure returns that text
        // unchanged.
        String result = jsonData;
        // Without server text there is nothing to add to.
        if (jsonData != null) {
            try {
                JSONObject json = new JSONObject(jsonData);
                // For example, {"id":"7"} with name "Show" and video true becomes text that also
                // holds "internal_name":"Show" and "internal_video":true. With a null name, put
                // removes the key instead of writing null.
                json.put("internal_name", name);
                json.put("internal_video", video);
                result = json.toString();
            } catch (JSONException e) {
                // A text that is not a JSON object ends up here. It is logged, and the raw text is
                // returned without the two keys.
                LogFactory.get().e(PodcastEpisode.class, "fail to get json", e);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "PodcastEpisode{podcastId='" + podcastId + "', podcastName='" + podcastName + "', episodes=" + episodes + '}';
    }
}
