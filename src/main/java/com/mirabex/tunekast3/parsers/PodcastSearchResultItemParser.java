package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastSearchResultItem;

/**
 * Keeps the JSON text of a PodcastSearchResultItem; no field of it is read.
 */
public class PodcastSearchResultItemParser extends SimpleJsonParserSerializer<PodcastSearchResultItem> {

    @Override
    protected PodcastSearchResultItem newModel() {
        return new PodcastSearchResultItem();
    }
}
