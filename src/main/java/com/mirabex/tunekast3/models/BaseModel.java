/*
 * Serves as a base for models kept as raw JSON text, and nests three small holders: ad placement
 * settings kept as strings, an optional analytics event name, and one page of a paged item list
 * with the link to the next page. The base class only stores the JSON string and a loaded flag
 * that callers set; it does no parsing. AdProperties can copy another instance and can convert
 * itself to AdRequestProperties, passing the string width, height and poll time to that class's
 * FromString setters.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseModel implements Serializable, JsonStorable {

    /**
     * Returned as-is by getJsonData, whatever context is passed.
     */
    protected String jsonData;
    protected boolean loadComplete;

    @Override
    public String getJsonData(Context context) {
        return jsonData;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setJsonData(String data) {
        this.jsonData = data;
    }

    @Override
    public boolean getLoadComplete() {
        return loadComplete;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    public static class AdProperties {
        protected String adSiteId;
        protected String adPartnerId;
        protected String adParameters;
        protected String adWidth;
        protected String adHeight;
        protected String adPollTime;

        public AdProperties() {
        }

        public String getAdSiteId() {
            return adSiteId;
        }

        public void setAdSiteId(String adSiteId) {
            this.adSiteId = adSiteId;
        }

        public String getAdPartnerId() {
            return adPartnerId;
        }

        public void setAdPartnerId(String adPartnerId) {
            this.adPartnerId = adPartnerId;
        }

        public String getAdParameters() {
            return adParameters;
        }

        /**
         * For a null or empty adParameters, returns a new, empty, mutable HashMap on each call.
         * Otherwise it returns whatever createMapFromAdParameters builds, and the empty map is
         * discarded.
         */
        public Map<String, Object> getAdParametersAsMap() {
            final Map<String, Object> targetsMap = new HashMap<String, Object>();
            if (StringUtils.isNotEmpty(this.adParameters)) {
                return MirabexAppUtils.createMapFromAdParameters(adParameters);
            }
            return targetsMap;
        }

        public void setAdParameters(String adParameters) {
            this.adParameters = adParameters;
        }

        public String getAdWidth() {
            return adWidth;
        }

        public void setAdWidth(String adWidth) {
            this.adWidth = adWidth;
        }

        public String getAdHeight() {
            return adHeight;
        }

        public void setAdHeight(String adHeight) {
            this.adHeight = adHeight;
        }

        public String getAdPollTime() {
            return adPollTime;
        }

        public void setAdPollTime(String adPollTime) {
            this.adPollTime = adPollTime;
        }

        @Override
        public String toString() {
            return "AdProperties{" +
                    "siteId='" + adSiteId + '\'' +
                    ", partnerId='" + adPartnerId + '\'' +
                    ", parameters='" + adParameters + '\'' +
                    ", pollTime='" + adPollTime + '\'' +
                    ", width='" + adWidth + '\'' +
                    ", height='" + adHeight + '\'' +
                    '}';
        }

        /**
         * A null argument leaves this object unchanged. Otherwise all six string fields are
         * overwritten, nulls included, so fields that are null in ap become null here too.
         */
        public void copyFrom(AdProperties ap) {
            if (ap == null) {
                return;
            }
            this.setAdSiteId(ap.getAdSiteId());
            this.setAdPartnerId(ap.getAdPartnerId());
            this.setAdParameters(ap.getAdParameters());
            this.setAdWidth(ap.getAdWidth());
            this.setAdHeight(ap.getAdHeight());
            this.setAdPollTime(ap.getAdPollTime());
        }

        /**
         * Each call builds a new AdRequestProperties. Width, height and poll time stay strings
         * here and are converted by the FromString setters on the target.
         */
        public AdRequestProperties toAdRequestProperties() {
            final AdRequestProperties adRequestProperties = new AdRequestProperties();
            adRequestProperties.setSiteId(getAdSiteId());
            adRequestProperties.setPartnerId(getAdPartnerId());
            adRequestProperties.setAdParameters(getAdParameters());
            adRequestProperties.setHeightFromString(getAdHeight());
            adRequestProperties.setWidthFromString(getAdWidth());
            adRequestProperties.setPollTimeFromString(getAdPollTime());
            return adRequestProperties;
        }
    }

    public static class AnalyticsEventSupport {
        protected String analyticsEventName;

        public String getAnalyticsEventName() {
            return analyticsEventName;
        }

        public void setAnalyticsEventName(String analyticsEventName) {
            this.analyticsEventName = analyticsEventName;
        }

        /**
         * False when the event name is null or empty, so callers can skip logging.
         */
        public boolean supported() {
            return !TextUtils.isEmpty(analyticsEventName);
        }

        @Override
        public String toString() {
            return "EventName='" + analyticsEventName + '\'';
        }
    }

    public static class IterationLoadingItems<T> {

        /**
         * Starts as an empty list, so size and get work before any setItems call.
         */
        protected ArrayList<T> items = new ArrayList<T>();
        protected String nextItemsUrl;
        protected String eol;

        public IterationLoadingItems() {
        }

        /**
         * Returns the live list, not a copy, so changes the caller makes are seen by size and get.
         */
        public ArrayList<T> getItems() {
            return items;
        }

        public void setItems(ArrayList<T> items) {
            this.items = items;
        }

        public String getNextItemsUrl() {
            return nextItemsUrl;
        }

        public void setNextItemsUrl(String nextItemsUrl) {
            this.nextItemsUrl = nextItemsUrl;
        }

        public String getEol() {
            return eol;
        }

        public void setEol(String eol) {
            this.eol = eol;
        }

        /**
         * Delegates to ArrayList, which throws IndexOutOfBoundsException for a location outside 0
         * to size - 1.
         */
        public T get(int location) {
            return items.get(location);
        }

        public int size() {
            return items.size();
        }

        /**
         * An empty or null nextItemsUrl always means end of list. With a next URL present, an
         * empty eol means more pages, eol "1" means the end, and any other eol, such as "0", means
         * more pages.
         */
        public boolean isEol() {
            boolean isEol = false;
            if (TextUtils.isEmpty(nextItemsUrl)) {
                isEol = true;
            } else if (!TextUtils.isEmpty(eol)) {
                isEol = "1".equals(eol);
            }
            return isEol;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LoadedItems{");
            sb.append("items=").append(items);
            sb.append(", nextItemsUrl='").append(nextItemsUrl).append('\'');
            sb.append(", eol='").append(eol).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
