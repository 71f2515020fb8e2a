/*
 * Holds the ticker's RSS headlines in a list that starts empty and has no setter, so it is filled
 * through the live list that getItems returns.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSS headlines shown in the ticker.
 */
public class Ticker extends BaseModel {

    private static final long serialVersionUID = -1620953271894473306L;

    private List<RssItem> items = new ArrayList<RssItem>();

    public List<RssItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "Ticker{items=" + items + '}';
    }
}
