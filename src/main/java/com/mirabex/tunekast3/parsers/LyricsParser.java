/*
 * Reads the text under the "lyrics" key into a Lyrics model, using an empty string when the key is
 * absent.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Lyrics;

import org.json.JSONObject;

public class LyricsParser extends SimpleJsonParserSerializer<Lyrics> {

    @Override
    protected Lyrics newModel() {
        return new Lyrics();
    }

    @Override
    protected void doDeserialize(Lyrics lyrics, JSONObject jsonObject) {
        lyrics.setLyrics(jsonObject.optString("lyrics", ""));
    }
}
