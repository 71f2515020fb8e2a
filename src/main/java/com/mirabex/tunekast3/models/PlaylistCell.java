/*
 * Groups up to three PlaylistItem references into one row. putItemInFirstEmptyCellIfItPossible
 * places items left to right, and the setters put an item into a given slot directly.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * A row of up to three playlist items.
 */
public class PlaylistCell implements Serializable {

    /**
     * Fixed so that a cell serialized by one build of this class can be read back by another.
     */
    private static final long serialVersionUID = -1794362207758219330L;

    private PlaylistItem firstPlaylistItem;
    private PlaylistItem secondPlaylistItem;
    private PlaylistItem thirdPlaylistItem;

    public PlaylistItem getFirstPlaylistItem() {
        return firstPlaylistItem;
    }

    public void setFirstPlaylistItem(PlaylistItem firstPlaylistItem) {
        this.firstPlaylistItem = firstPlaylistItem;
    }

    public PlaylistItem getSecondPlaylistItem() {
        return secondPlaylistItem;
    }

    public void setSecondPlaylistItem(PlaylistItem secondPlaylistItem) {
        this.secondPlaylistItem = secondPlaylistItem;
    }

    public PlaylistItem getThirdPlaylistItem() {
        return thirdPlaylistItem;
    }

    public void setThirdPlaylistItem(PlaylistItem thirdPlaylistItem) {
        this.thirdPlaylistItem = thirdPlaylistItem;
    }
    /**
     * Puts the item in the first free slot. Returns false when all three slots are taken.
     */
    public boolean putItemInFirstEmptyCellIfItPossible(PlaylistItem item) {
        // Slots fill in order. On an empty cell, putting A, B and C fills first, second and third;
        // a fourth call returns false and leaves the cell unchanged. Putting null changes nothing
        // visible, so that slot stays free for the next call.
        boolean result = true;
        if (firstPlaylistItem == null) {
            firstPlaylistItem = item;
        } else if (secondPlaylistItem == null) {
            secondPlaylistItem = item;
        } else if (thirdPlaylistItem == null) {
            thirdPlaylistItem = item;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        return "PlaylistCell{" + firstPlaylistItem + ", " + secondPlaylistItem + ", " + thirdPlaylistItem + '}';
    }
}
