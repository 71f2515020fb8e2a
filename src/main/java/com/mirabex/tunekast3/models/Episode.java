/*
 * Carries the fields of one episode as plain strings, with no checks on any of them. Its id is
 * what DownloadItem.getId returns, so episode lookups compare on it. toString prints only id,
 * title and audioUrl.
 */
package com.mirabex.tunekast3.models;

/**
 * One podcast episode: its id, title, description and audio (or video) URL.
 */
public class Episode extends BaseModel {

    private static final long serialVersionUID = 1938573520117608492L;

    /**
     * May be null. An Episode without an id is never matched by an id lookup that skips null ids.
     */
    private String id;
    private String episodeTitle;
    private String episodeDescription;
    private String audioUrl;
    private String nxtScrnUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public String getEpisodeDescription() {
        return episodeDescription;
    }

    public void setEpisodeDescription(String episodeDescription) {
        this.episodeDescription = episodeDescription;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getNxtScrnUrl() {
        return nxtScrnUrl;
    }

    public void setNxtScrnUrl(String nxtScrnUrl) {
        this.nxtScrnUrl = nxtScrnUrl;
    }
    @Override
    public String toString() {
        return "Episode{id='" + id + "', title='" + episodeTitle + "', audioUrl='" + audioUrl + "'}";
    }
}
