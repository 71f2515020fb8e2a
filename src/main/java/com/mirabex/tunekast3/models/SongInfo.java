/*
 * Plain mutable holder for a song's three display lines and its lyrics URL; each setter stores its
 * argument as given, null included, and no field is checked or derived.
 */
package com.mirabex.tunekast3.models;

/**
 * Details of a song: three text lines (title, artist, album) and the URL of its lyrics.
 */
public class SongInfo extends BaseModel {

    private static final long serialVersionUID = 3052299517418826735L;

    private String line1;
    private String line2;
    private String line3;
    /**
     * Kept as a raw string and null until set.
     */
    private String lyricsUrl;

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

    public String getLyricsUrl() {
        return lyricsUrl;
    }

    public void setLyricsUrl(String lyricsUrl) {
        this.lyricsUrl = lyricsUrl;
    }
}
