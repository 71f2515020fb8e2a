package com.mirabex.tunekast3.models;

/**
 * The answer of a podcast search; nothing in it is read, so it keeps only the JSON text.
 */
public class PodcastSearchResult extends BaseModel {

    private static final long serialVersionUID = -1184750337240915336L;
}
