/*
 * Holds the site id, partner id and targeting parameters of one banner ad as plain strings, set
 * and read through its accessors.
 */
package com.mirabex.tunekast3.models;

/**
 * One banner ad of an ad page block: the ids and targeting parameters of its request.
 */
public class AdCellItem extends BaseModel {

    /**
     * Fixed so that stored serialized instances still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 6170958347622130448L;

    private String adDisplaySiteId;
    private String adDisplayPartnerId;
    private String adDisplayParameters;

    public String getAdDisplaySiteId() {
        return adDisplaySiteId;
    }

    public void setAdDisplaySiteId(String adDisplaySiteId) {
        this.adDisplaySiteId = adDisplaySiteId;
    }

    public String getAdDisplayPartnerId() {
        return adDisplayPartnerId;
    }

    public void setAdDisplayPartnerId(String adDisplayPartnerId) {
        this.adDisplayPartnerId = adDisplayPartnerId;
    }

    public String getAdDisplayParameters() {
        return adDisplayParameters;
    }

    public void setAdDisplayParameters(String adDisplayParameters) {
        this.adDisplayParameters = adDisplayParameters;
    }
    @Override
    public String toString() {
        // Prints all three fields for logging; a field that was never set shows as null.
        return "AdCellItem{siteId='" + adDisplaySiteId + "', partnerId='" + adDisplayPartnerId + "', parameters='" + adDisplayParameters + "'}";
    }
}
