/*
 * Holds one traffic report as plain string fields read and written through accessors; every field
 * starts null.
 */
package com.mirabex.tunekast3.models;

/**
 * One traffic report: two text lines, a picture and its audio.
 */
public class TrafficItem extends BaseModel {

    private static final long serialVersionUID = -5514920043391872630L;

    /**
     * TrafficMaster.getTrafficItem matches reports on this value, and it never matches a report
     * whose id is null.
     */
    private String id;
    private String audioUrl;
    private String line1;
    private String line2;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    @Override
    public String toString() {
        // Leaves out line2 and imageUrl, so two reports that differ only in those fields print the
        // same.
        return "TrafficItem{id='" + id + "', line1='" + line1 + "', audioUrl='" + audioUrl + "'}";
    }
}
