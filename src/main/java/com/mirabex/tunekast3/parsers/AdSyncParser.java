package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdSyncData;

/**
 * Keeps the JSON text of a AdSyncData; no field of it is read.
 */
public class AdSyncParser extends SimpleJsonParserSerializer<AdSyncData> {

    @Override
    protected AdSyncData newModel() {
        return new AdSyncData();
    }
}
