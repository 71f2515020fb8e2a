package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

/**
 * One slider cell: a picture, two lines of text and the action (type and URL) it starts.
 */
public class SliderMasterItem extends BaseModel implements CurrentMasterFactory.CurrentPlayingDisplayableItem {

    private static final long serialVersionUID = 4523907165514302283L;

    private String sliderCellId;
    private String cellAtnType;
    private String cellAtnUrl;
    private String cellAtnImg;
    private String cellAtnImgMd5;
    private String cellAtnImgWidth;
    private String cellAtnImgHeigh;
    private String line1;
    private String line2;

    public String getSliderCellId() {
        return sliderCellId;
    }

    public void setSliderCellId(String sliderCellId) {
        this.sliderCellId = sliderCellId;
    }

    public String getCellAtnType() {
        return cellAtnType;
    }

    public void setCellAtnType(String cellAtnType) {
        this.cellAtnType = cellAtnType;
    }

    public String getCellAtnUrl() {
        return cellAtnUrl;
    }

    public void setCellAtnUrl(String cellAtnUrl) {
        this.cellAtnUrl = cellAtnUrl;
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
    @Override
    public String playDisplayableGetCellAtmType() {
        return cellAtnType;
    }

    @Override
    public String playDisplayableGetCellAtmUrl() {
        return cellAtnUrl;
    }

    @Override
    public String playDisplayableGetTitle() {
        return line1;
    }

    @Override
    public String playDisplayableGetDescription() {
        return line2;
    }

    @Override
    public String playDisplayableGetCellImageUrl() {
        return cellAtnImg;
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        return cellAtnImgMd5;
    }

    @Override
    public String toString() {
        return "SliderMasterItem{id='" + sliderCellId + "', type='" + cellAtnType + "', url='" + cellAtnUrl +
                "', line1='" + line1 + "', line2='" + line2 + "'}";
    }
}
