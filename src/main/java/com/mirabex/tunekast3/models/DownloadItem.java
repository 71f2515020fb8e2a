/*
 * Holds everything needed to play or show one episode without going back to its podcast page: the
 * Episode itself, copies of the podcast's name, description and image data, the pre-roll audio
 * URL, state and video period, an optional interstitial ad, and the download state. Its id is the
 * episode's id, and lists of these items search on that id. The file path and the two download
 * flags are plain setters. checkFileExist looks at the disk on each call instead of relying on
 * downloadComplete.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.File;

/**
 * An episode as the players and the downloads keep it: the episode, the podcast it belongs to, its
 * pre-roll settings and, once downloaded, the local file.
 */
public class DownloadItem extends BaseModel {

    private static final long serialVersionUID = 8475390026319911064L;

    /**
     * The only source of getId. While it is null the item has no id, and an id lookup that skips
     * null ids never matches it.
     */
    private Episode episode;
    private String podcastId;
    private String podcastName;
    private String podcastDescription;
    private String podcastImgUrl;
    private String podcastImgMd5;
    /**
     * Image width and height are kept as strings, exactly as set, and are not parsed here.
     */
    private String podcastImgWidth;
    private String podcastImgHeight;
    private String trackName;
    private String podcastPreRollAudioUrl;
    /**
     * The pre-roll state and the video period are plain ints, stored and returned with no range
     * check.
     */
    private int podcastPreRollAudioVideoState;
    private int podcastPreRollVideoPeriod;
    /**
     * May be null; nothing in this class builds it.
     */
    private AdInterstitialData adInterstitialData;
    /**
     * Null or empty until a download gives the item a local path.
     */
    private String filePath;
    /**
     * downloadComplete and downloadErrors are set independently, so both can be true at once, and
     * neither setter clears the other flag.
     */
    private boolean downloadComplete;
    private boolean downloadErrors;

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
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

    public String getPodcastImgUrl() {
        return podcastImgUrl;
    }

    public void setPodcastImgUrl(String podcastImgUrl) {
        this.podcastImgUrl = podcastImgUrl;
    }

    public String getPodcastImgMd5() {
        return podcastImgMd5;
    }

    public void setPodcastImgMd5(String podcastImgMd5) {
        this.podcastImgMd5 = podcastImgMd5;
    }

    public String getPodcastImgWidth() {
        return podcastImgWidth;
    }

    public void setPodcastImgWidth(String podcastImgWidth) {
        this.podcastImgWidth = podcastImgWidth;
    }

    public String getPodcastImgHeight() {
        return podcastImgHeight;
    }

    public void setPodcastImgHeight(String podcastImgHeight) {
        this.podcastImgHeight = podcastImgHeight;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getPodcastPreRollAudioUrl() {
        return podcastPreRollAudioUrl;
    }

    public void setPodcastPreRollAudioUrl(String podcastPreRollAudioUrl) {
        this.podcastPreRollAudioUrl = podcastPreRollAudioUrl;
    }

    public int getPodcastPreRollAudioVideoState() {
        return podcastPreRollAudioVideoState;
    }

    public void setPodcastPreRollAudioVideoState(int podcastPreRollAudioVideoState) {
        this.podcastPreRollAudioVideoState = podcastPreRollAudioVideoState;
    }

    public int getPodcastPreRollVideoPeriod() {
        return podcastPreRollVideoPeriod;
    }

    public void setPodcastPreRollVideoPeriod(int podcastPreRollVideoPeriod) {
        this.podcastPreRollVideoPeriod = podcastPreRollVideoPeriod;
    }

    public AdInterstitialData getAdInterstitialData() {
        return adInterstitialData;
    }

    public void setAdInterstitialData(AdInterstitialData adInterstitialData) {
        this.adInterstitialData = adInterstitialData;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    public void setDownloadErrors(boolean downloadErrors) {
        this.downloadErrors = downloadErrors;
    }
    /**
     * The id of the episode, or null without an episode.
     */
    public String getId() {
        return episode != null ? episode.getId() : null;
    }

    public boolean hasDownloadErrors() {
        return downloadErrors;
    }

    /**
     * True when the local file is named and still there.
     */
    public boolean checkFileExist() {
        // TextUtils.isEmpty covers both null and "", so an item with no path returns false without
        // touching the file system. Otherwise the disk is checked on every call, so a file deleted
        // after its download makes this false even while downloadComplete stays true.
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    @Override
    public String toString() {
        // Prints only the episode, the podcast id and name, the file path and the completion flag;
        // the image, pre-roll, ad and error fields stay out of log output.
        return "DownloadItem{episode=" + episode + ", podcastId='" + podcastId + "', podcastName='" + podcastName +
                "', filePath='" + filePath + "', downloadComplete=" + downloadComplete + '}';
    }
}
