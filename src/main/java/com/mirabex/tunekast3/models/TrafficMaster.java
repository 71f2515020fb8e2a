/*
 * Keeps the station's traffic reports in a list that is filled through the live list getItems
 * returns, and finds one report by its id.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The traffic reports of the station.
 */
public class TrafficMaster extends BaseModel {

    private static final long serialVersionUID = 8218763341029735528L;

    private ArrayList<TrafficItem> items = new ArrayList<TrafficItem>();

    public ArrayList<TrafficItem> getItems() {
        return items;
    }

    /**
     * The report with this id, or null.
     */
    public TrafficItem getTrafficItem(String id) {
        // Scans in list order and returns the first match, so with duplicate ids the earlier
        // report wins; a null argument finds nothing.
        for (TrafficItem item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "TrafficMaster{items=" + items + '}';
    }
}
