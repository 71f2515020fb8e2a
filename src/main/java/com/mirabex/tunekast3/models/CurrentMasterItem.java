/*
 * Adds a third text line and a picture, given by URL and MD5, to the text and action of the base
 * entry, and hands the picture to the current-master views through the displayable getters.
 */
package com.mirabex.tunekast3.models;

/**
 * One now-playing entry: three text lines, a picture and the action a tap on it starts.
 */
public class CurrentMasterItem extends DisplayableMasterItem {

    private static final long serialVersionUID = -8770132617546300871L;

    private String line3;
    private String cellImageUrl;
    private String cellImageMd5;

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getCellImageUrl() {
        return cellImageUrl;
    }

    public void setCellImageUrl(String cellImageUrl) {
        this.cellImageUrl = cellImageUrl;
    }

    /**
     * There is no plain getter; the MD5 is read only through playDisplayableGetCellImageMd5.
     */
    public void setCellImageMd5(String cellImageMd5) {
        this.cellImageMd5 = cellImageMd5;
    }

    /**
     * Supplies the picture that the base class leaves to subclasses, taken as is from the cell
     * image fields.
     */
    @Override
    public String playDisplayableGetCellImageUrl() {
        return cellImageUrl;
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        return cellImageMd5;
    }

    @Override
    public String toString() {
        return "CurrentMasterItem{line1='" + getLine1() + "', line2='" + getLine2() + "', line3='" + line3 +
                "', image='" + cellImageUrl + "', action=" + getCellAtnType() + ":" + getCellAtnUrl() + '}';
    }
}
