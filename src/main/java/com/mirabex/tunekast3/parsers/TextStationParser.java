package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TextStation;

/**
 * Keeps the JSON text of a TextStation; no field of it is read.
 */
public class TextStationParser extends SimpleJsonParserSerializer<TextStation> {

    @Override
    protected TextStation newModel() {
        return new TextStation();
    }
}
