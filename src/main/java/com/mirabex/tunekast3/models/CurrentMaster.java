/*
 * Pairs the now-playing entries with the site id, partner id, parameters and poll value of an
 * interstitial image ad. The entries sit in an always-present list that getSize and the index
 * lookup read.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * What the live station plays now, with the interstitial ad settings sent along with it.
 */
public class CurrentMaster extends BaseModel {

    private static final long serialVersionUID = 5017354880261747019L;

    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    /**
     * Kept as a long; the unit is not fixed by this class.
     */
    private long adInterstitialPoll;

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public long getAdInterstitialPoll() {
        return adInterstitialPoll;
    }

    public void setAdInterstitialPoll(long adInterstitialPoll) {
        this.adInterstitialPoll = adInterstitialPoll;
    }
    /**
     * Never null, so getSize gives 0 before any entry is added.
     */
    private ArrayList<CurrentMasterItem> items = new ArrayList<CurrentMasterItem>();

    public ArrayList<CurrentMasterItem> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public CurrentMasterItem getCurrentMasterItem(int index) {
        // With two entries, index 2 or -1 gives null instead of throwing.
        return (index >= 0) && (index < items.size()) ? items.get(index) : null;
    }

    @Override
    public String toString() {
        // The three interstitial strings are left out of this text.
        return "CurrentMaster{items=" + items + ", adInterstitialPoll=" + adInterstitialPoll + '}';
    }
}
