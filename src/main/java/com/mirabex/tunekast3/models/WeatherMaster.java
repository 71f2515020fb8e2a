package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The weather report: the audios played one after another, or an error message.
 */
public class WeatherMaster extends BaseModel {

    private static final long serialVersionUID = -8404732286719063308L;

    private ArrayList<WeatherItem> items = new ArrayList<WeatherItem>();

    private String errorMessage;

    /**
     * The service's message when it has no report (for example, an unknown place).
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ArrayList<WeatherItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "WeatherMaster{items=" + items + '}';
    }
}
