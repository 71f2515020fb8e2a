package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.LyricsHelperData;

/**
 * Keeps the JSON text of a LyricsHelperData; no field of it is read.
 */
public class LyricsHelperDataParser extends SimpleJsonParserSerializer<LyricsHelperData> {

    @Override
    protected LyricsHelperData newModel() {
        return new LyricsHelperData();
    }
}
