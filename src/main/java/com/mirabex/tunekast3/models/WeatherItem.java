/*
 * Holds the address of one weather audio in a single field that starts null; WeatherMaster lists
 * these in the order they play.
 */
package com.mirabex.tunekast3.models;

/**
 * One audio of the weather report.
 */
public class WeatherItem extends BaseModel {

    private static final long serialVersionUID = 1574409931836613052L;

    private String audioUrl;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
    @Override
    public String toString() {
        return "WeatherItem{audioUrl='" + audioUrl + "'}";
    }
}
