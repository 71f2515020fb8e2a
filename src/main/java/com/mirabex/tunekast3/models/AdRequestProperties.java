/*
 * Fields are filled either from text through the string setters or from stored JSON through
 * setJsonData. getJsonData writes the same keys that setJsonData reads, so a stored object reads
 * back with its values; keys that are missing come back as an empty string or 0.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of a banner ad request: ids, targeting parameters, size and poll time. Kept in the
 * shared preferences under its tag name (see JSONSharedPreferencesStorage), so its stored form is
 * written from and read into its fields.
 */
public class AdRequestProperties extends BaseModel {

    private static final long serialVersionUID = 7143652031938812473L;

    private String siteId;
    private String partnerId;
    private String adParameters;
    private int width;
    private int height;
    private int pollTime;
    private String tagName;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPollTime() {
        return pollTime;
    }

    public void setPollTime(int pollTime) {
        this.pollTime = pollTime;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
    public void setWidthFromString(String width) {
        this.width = parseInt(width);
    }

    public void setHeightFromString(String height) {
        this.height = parseInt(height);
    }

    public void setPollTimeFromString(String pollTime) {
        this.pollTime = parseInt(pollTime);
    }

    /**
     * Empty or non-numeric text gives 0.
     */
    private static int parseInt(String value) {
        // Trimmed first, so " 320 " gives 320, while "320px" gives 0. A null value throws inside
        // the try block and also gives 0.
        int result = 0;
        try {
            result = Integer.parseInt(value.trim());
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    @Override
    public String getJsonData(Context context) {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null siteId is stored without
            // "site_id" and reads back as an empty string.
            json.put("site_id", siteId);
            json.put("partner_id", partnerId);
            json.put("parameters", adParameters);
            json.put("width", width);
            json.put("height", height);
            // The key is "poll", not "pollTime"; setJsonData reads the same key.
            json.put("poll", pollTime);
            json.put("tag_name", tagName);
        } catch (JSONException e) {
            LogFactory.get().e(AdRequestProperties.class, "fail to get json", e);
        }
        // After an exception the keys put so far are still returned.
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {
        super.setJsonData(data);
        try {
            // Malformed text throws here, before any field is assigned, so every field keeps its
            // earlier value.
            JSONObject json = new JSONObject(data);
            siteId = json.optString("site_id", "");
            partnerId = json.optString("partner_id", "");
            adParameters = json.optString("parameters", "");
            // optInt also converts numeric strings, so "250" reads as 250; anything else gives 0.
            width = json.optInt("width", 0);
            height = json.optInt("height", 0);
            pollTime = json.optInt("poll", 0);
            tagName = json.optString("tag_name", "");
        } catch (JSONException e) {
            LogFactory.get().e(AdRequestProperties.class, "fail to read json", e);
        }
    }

    @Override
    public String toString() {
        return "AdRequestProperties{siteId='" + siteId + "', partnerId='" + partnerId + "', parameters='" + adParameters +
                "', width=" + width + ", height=" + height + ", pollTime=" + pollTime + ", tagName='" + tagName + "'}";
    }
}
