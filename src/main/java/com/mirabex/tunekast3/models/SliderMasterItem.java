/*
 * Adds slider-specific fields to DisplayableMasterItem: a cell id and an action picture with its
 * md5 and size, all kept as strings. The two playDisplayable overrides answer with the action
 * picture URL and md5, so code that loads cell pictures through the base type gets these values.
 * line1, line2 and the action type and URL come from the base class.
 */
package com.mirabex.tunekast3.models;

/**
 * One slider cell: a picture, two lines of text and the action (type and URL) it starts.
 */
public class SliderMasterItem extends DisplayableMasterItem {

    private static final long serialVersionUID = 4523907165514302283L;

    private String sliderCellId;
    private String cellAtnImg;
    private String cellAtnImgMd5;
    /**
     * Width and height are stored as text exactly as given; nothing here parses or checks them, so
     * a caller must convert them to numbers itself.
     */
    private String cellAtnImgWidth;
    private String cellAtnImgHeigh;

    public String getSliderCellId() {
        return sliderCellId;
    }

    public void setSliderCellId(String sliderCellId) {
        this.sliderCellId = sliderCellId;
    }

    public String getCellAtnImg() {
        return cellAtnImg;
    }

    public void setCellAtnImg(String cellAtnImg) {
        this.cellAtnImg = cellAtnImg;
    }

    public String getCellAtnImgMd5() {
        return cellAtnImgMd5;
    }

    public void setCellAtnImgMd5(String cellAtnImgMd5) {
        this.cellAtnImgMd5 = cellAtnImgMd5;
    }

    public String getCellAtnImgWidth() {
        return cellAtnImgWidth;
    }

    public void setCellAtnImgWidth(String cellAtnImgWidth) {
        this.cellAtnImgWidth = cellAtnImgWidth;
    }

    public String getCellAtnImgHeigh() {
        return cellAtnImgHeigh;
    }

    public void setCellAtnImgHeigh(String cellAtnImgHeigh) {
        this.cellAtnImgHeigh = cellAtnImgHeigh;
    }

    @Override
    public String playDisplayableGetCellImageUrl() {
        // Returns the raw field, which is null when it was never set.
        return cellAtnImg;
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        return cellAtnImgMd5;
    }

    @Override
    public String toString() {
        // Type, URL and both lines are read through inherited getters, since those fields are not
        // declared in this class.
        return "SliderMasterItem{id='" + sliderCellId + "', type='" + getCellAtnType() + "', url='" + getCellAtnUrl() +
                "', line1='" + getLine1() + "', line2='" + getLine2() + "'}";
    }
}
