package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The tiles of a web-content page block. Two masters are equal when their tiles are.
 */
public class WebViewCellMaster extends BaseModel {

    private static final long serialVersionUID = 1290574461123408815L;

    private ArrayList<WebViewCellItem> items = new ArrayList<WebViewCellItem>();

    public ArrayList<WebViewCellItem> getItems() {
        return items;
    }

    /**
     * Null for an index outside the list.
     */
    public WebViewCellItem getItem(int index) {
        return (index >= 0) && (index < items.size()) ? items.get(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return items.equals(((WebViewCellMaster) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "WebViewCellMaster{items=" + items + '}';
    }
}
