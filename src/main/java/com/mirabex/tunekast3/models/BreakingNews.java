/*
 * Holds the breaking news audios in an always-present list together with their play interval, read
 * through count and index accessors.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The breaking news audios and how often (in seconds) they are played.
 */
public class BreakingNews extends BaseModel {

    private static final long serialVersionUID = -1150442187702643975L;

    private int interval;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
    /**
     * Starts empty and getItems returns the list itself, so items are added through it.
     */
    private ArrayList<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

    public ArrayList<BreakingNewsItem> getItems() {
        return items;
    }

    public int itemsCount() {
        return items.size();
    }

    /**
     * No range check: an index outside 0 to itemsCount() - 1 throws IndexOutOfBoundsException.
     */
    public BreakingNewsItem itemAt(int index) {
        return items.get(index);
    }

    @Override
    public String toString() {
        return "BreakingNews{interval=" + interval + ", items=" + items + '}';
    }
}
