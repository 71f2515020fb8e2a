/*
 * Holds one playlist song as strings: its playlist and song ids, five text lines, a cover art URL,
 * the next screen URL and a view type. Nothing is parsed or checked, and any field may be null.
 * toString shows only the playlist id and the first two lines.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One song of a playlist page.
 */
public class PlaylistItem implements Serializable {

    /**
     * Fixed so that serialized items stay readable after the class is rebuilt. Changing it makes
     * items serialized earlier fail to load.
     */
    private static final long serialVersionUID = 6420915737260558316L;

    private String playlistId;
    private String songId;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String coverArt;
    private String nextScreenUrl;
    /**
     * The view type is stored as a string and is not compared here against any set of values.
     */
    private String viewType;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getLine4() {
        return line4;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public String getLine5() {
        return line5;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
    @Override
    public String toString() {
        return "PlaylistItem{id='" + playlistId + "', line1='" + line1 + "', line2='" + line2 + "'}";
    }
}
