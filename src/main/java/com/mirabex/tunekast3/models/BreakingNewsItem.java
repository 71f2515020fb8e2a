package com.mirabex.tunekast3.models;

/**
 * One breaking news audio. Its JSON text (getJsonData) travels with the broadcast that shows it.
 */
public class BreakingNewsItem extends BaseModel {

    private static final long serialVersionUID = 2561094472180734451L;

    private String audioUrl;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
    @Override
    public String toString() {
        return "BreakingNewsItem{audioUrl='" + audioUrl + "'}";
    }
}
