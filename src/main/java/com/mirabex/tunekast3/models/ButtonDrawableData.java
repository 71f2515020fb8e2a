package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.SimpleJsonParserSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded images of a weather or traffic button: an enabled and an optional pressed state,
 * each with its URL, MD5 and the local file it was saved to. Kept as JSON in the shared
 * preferences.
 */
public class ButtonDrawableData {

    private Data enabled;
    private Data pressed;

    public Data getEnabled() {
        return enabled;
    }

    public void setEnabled(Data enabled) {
        this.enabled = enabled;
    }

    public Data getPressed() {
        return pressed;
    }

    public void setPressed(Data pressed) {
        this.pressed = pressed;
    }

    /**
     * True when at least one of the images was saved to a file.
     */
    public boolean hasFile() {
        return (enabled != null && !TextUtils.isEmpty(enabled.getFilePath()))
                || (pressed != null && !TextUtils.isEmpty(pressed.getFilePath()));
    }

    public static class Data {
        private String name;
        private String url;
        private String md5;
        private String filePath;

        public Data(String name, String url, String md5, String filePath) {
            this.name = name;
            this.url = url;
            this.md5 = md5;
            this.filePath = filePath;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * Reads the stored JSON; empty or malformed text gives null.
     */
    public static class Parser extends SimpleJsonParserSerializer<ButtonDrawableData> {

        @Override
        protected ButtonDrawableData newModel() {
            return new ButtonDrawableData();
        }

        @Override
        protected void doDeserialize(ButtonDrawableData model, JSONObject json) {
            model.setEnabled(readData(json.optJSONObject("enabled")));
            model.setPressed(readData(json.optJSONObject("pressed")));
        }

        @Override
        protected void doSerialize(JSONObject json, ButtonDrawableData model) throws JSONException {
            if (model.getEnabled() != null) {
                json.put("enabled", writeData(model.getEnabled()));
            }
            if (model.getPressed() != null) {
                json.put("pressed", writeData(model.getPressed()));
            }
        }

        private Data readData(JSONObject json) {
            Data data = null;
            if (json != null) {
                data = new Data(json.optString("name", ""), json.optString("url", ""),
                        json.optString("md5", ""), json.optString("file_path", ""));
            }
            return data;
        }

        private JSONObject writeData(Data data) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", data.getName());
            json.put("url", data.getUrl());
            json.put("md5", data.getMd5());
            json.put("file_path", data.getFilePath());
            return json;
        }
    }

    /**
     * Writes the JSON that Parser reads.
     */
    public static class Serelizer extends Parser {
    }
}
