/*
 * Plain mutable holder for one podcast entry: each setter stores its argument unchanged, null
 * included, and each getter returns it, so no field is checked, trimmed or derived from another.
 */
package com.mirabex.tunekast3.models;

/**
 * One podcast of a podcast list: its name, descriptions, picture and the URL of its episodes.
 */
public class PodcastItem extends BaseModel {

    private static final long serialVersionUID = -7390218464750311592L;

    /**
     * All five fields start as null and stay so until their setter runs.
     */
    private String podcastName;
    private String podcastDescription;
    private String podcastAdditionalDescription;
    private String imgUrl;
    private String nxtScrnUrl;

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getPodcastDescription() {
        return podcastDescription;
    }

    public void setPodcastDescription(String podcastDescription) {
        this.podcastDescription = podcastDescription;
    }

    public String getPodcastAdditionalDescription() {
        return podcastAdditionalDescription;
    }

    public void setPodcastAdditionalDescription(String podcastAdditionalDescription) {
        this.podcastAdditionalDescription = podcastAdditionalDescription;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getNxtScrnUrl() {
        return nxtScrnUrl;
    }

    public void setNxtScrnUrl(String nxtScrnUrl) {
        this.nxtScrnUrl = nxtScrnUrl;
    }
    @Override
    public String toString() {
        // Only the name and nxtScrnUrl are printed, so two items that differ only in descriptions
        // or picture give the same text.
        return "PodcastItem{name='" + podcastName + "', nxtScrnUrl='" + nxtScrnUrl + "'}";
    }
}
