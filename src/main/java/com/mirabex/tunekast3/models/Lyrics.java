/*
 * Keeps one lyrics string exactly as set; it stays null until setLyrics is called.
 */
package com.mirabex.tunekast3.models;

/**
 * The lyrics text of a song.
 */
public class Lyrics extends BaseModel {

    private static final long serialVersionUID = -8124478359902871310L;

    private String lyrics;

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }
}
