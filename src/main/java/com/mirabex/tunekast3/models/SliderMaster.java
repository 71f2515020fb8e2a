package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The cells of the podcast-app slider (station type 3).
 */
public class SliderMaster extends BaseModel {

    private static final long serialVersionUID = 2884907452301947264L;

    private ArrayList<SliderMasterItem> sliderMasterItems = new ArrayList<SliderMasterItem>();

    public ArrayList<SliderMasterItem> getSliderMasterItems() {
        return sliderMasterItems;
    }

    /**
     * Null for an index outside the list.
     */
    public SliderMasterItem getSliderMasterItem(int index) {
        return (index >= 0) && (index < sliderMasterItems.size()) ? sliderMasterItems.get(index) : null;
    }

    @Override
    public String toString() {
        return "SliderMaster{items=" + sliderMasterItems + '}';
    }
}
