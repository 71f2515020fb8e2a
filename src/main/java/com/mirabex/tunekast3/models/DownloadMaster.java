package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.Serializer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * A list of episodes (downloads or a play queue), looked up by episode id.
 */
public class DownloadMaster extends BaseModel {

    private static final long serialVersionUID = -6029846216377903116L;

    private List<DownloadItem> items = new ArrayList<DownloadItem>();

    public List<DownloadItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    /**
     * -1 when no item has this id.
     */
    public int getItemIndexById(String id) {
        for (int i = 0; i < items.size(); i++) {
            String itemId = items.get(i).getId();
            if (itemId != null && itemId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void removeItemWithId(String id) {
        int index = getItemIndexById(id);
        if (index >= 0) {
            items.remove(index);
        }
    }

    /**
     * The list is built in the app, so its stored form is written by its registered parser.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String getJsonData(Context context) {
        Serializer<DownloadMaster, JSONObject> serializer = (Serializer<DownloadMaster, JSONObject>)
                RoboGuice.getInjector(context).getInstance(ParserFactory.class).getParser(DownloadMaster.class);
        JSONObject json = serializer.serialize(this, null);
        return json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        return "DownloadMaster{items=" + items + '}';
    }
}
