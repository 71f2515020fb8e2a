package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The headlines of one or more RSS feeds. Two channels are equal when their headlines are.
 */
public class RssChannel extends BaseModel {

    private static final long serialVersionUID = 5593409087362230184L;

    private List<RssItem> items = new ArrayList<RssItem>();

    public List<RssItem> getItems() {
        return items;
    }

    /**
     * Null for an index outside the list.
     */
    public RssItem getItem(int index) {
        return (index >= 0) && (index < items.size()) ? items.get(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RssChannel)) return false;
        return items.equals(((RssChannel) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "RssChannel{items=" + items + '}';
    }
}
