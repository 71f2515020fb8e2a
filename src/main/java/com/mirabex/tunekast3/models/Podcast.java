/*
 * Wraps a list of PodcastItem entries that starts empty. getItems returns that same list, so
 * callers add to it directly.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * A list of podcasts (the podcast shows screen).
 */
public class Podcast extends BaseModel {

    private static final long serialVersionUID = 4410857216630289315L;

    private ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();

    public ArrayList<PodcastItem> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index below 0, equal to getSize, or above it.
     */
    public PodcastItem getPodcastItem(int index) {
        return items.get(index);
    }

    @Override
    public String toString() {
        return "Podcast{items=" + items + '}';
    }
}
