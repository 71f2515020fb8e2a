/*
 * Copies a song's three display lines and its lyrics URL from a flat JSON object into a SongInfo,
 * using an empty string for any missing key.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.SongInfo;

import org.json.JSONObject;

public class SongInfoParser extends SimpleJsonParserSerializer<SongInfo> {

    @Override
    protected SongInfo newModel() {
        return new SongInfo();
    }

    @Override
    protected void doDeserialize(SongInfo songInfo, JSONObject jsonObject) {
        songInfo.setLine1(jsonObject.optString("line1", ""));
        songInfo.setLine2(jsonObject.optString("line2", ""));
        songInfo.setLine3(jsonObject.optString("line3", ""));
        songInfo.setLyricsUrl(jsonObject.optString("lyrics_url", ""));
    }
}
