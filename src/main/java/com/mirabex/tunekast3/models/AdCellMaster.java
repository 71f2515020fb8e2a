package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The banner ads of an ad page block.
 */
public class AdCellMaster extends BaseModel {

    private static final long serialVersionUID = -3801427566908823461L;

    private ArrayList<AdCellItem> items = new ArrayList<AdCellItem>();

    public ArrayList<AdCellItem> getItems() {
        return items;
    }

    /**
     * Null for an index outside the list.
     */
    public AdCellItem getItem(int index) {
        return (index >= 0) && (index < items.size()) ? items.get(index) : null;
    }

    @Override
    public String toString() {
        return "AdCellMaster{items=" + items + '}';
    }
}
