package com.mirabex.tunekast3.models;

/**
 * One podcast of a search answer; nothing in it is read, so it keeps only the JSON text.
 */
public class PodcastSearchResultItem extends BaseModel {

    private static final long serialVersionUID = 6628390173371209927L;
}
