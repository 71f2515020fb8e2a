package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastSearchResult;

/**
 * Keeps the JSON text of a PodcastSearchResult; no field of it is read.
 */
public class PodcastSearchResultParser extends SimpleJsonParserSerializer<PodcastSearchResult> {

    @Override
    protected PodcastSearchResult newModel() {
        return new PodcastSearchResult();
    }
}
