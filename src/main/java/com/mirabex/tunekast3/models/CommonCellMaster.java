package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The cells of a page block (playlist, what's playing and the like), as polled from the block's
 * URL. Two masters are equal when their cells are.
 */
public class CommonCellMaster extends BaseModel {

    private static final long serialVersionUID = -5237781048893402765L;

    private ArrayList<CommonCellItem> items = new ArrayList<CommonCellItem>();

    public ArrayList<CommonCellItem> getItems() {
        return items;
    }

    /**
     * Null for an index outside the list.
     */
    public CommonCellItem getItem(int index) {
        return (index >= 0) && (index < items.size()) ? items.get(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return items.equals(((CommonCellMaster) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{items=" + items + '}';
    }
}
