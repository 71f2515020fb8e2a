package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

/**
 * One now-playing entry: three text lines, a picture and the action a tap on it starts.
 */
public class CurrentMasterItem extends BaseModel implements CurrentMasterFactory.CurrentPlayingDisplayableItem {

    private static final long serialVersionUID = -8770132617546300871L;

    private String line1;
    private String line2;
    private String line3;
    private String cellImageUrl;
    private String cellImageMd5;
    private String cellAtnType;
    private String cellAtnUrl;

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

    public void setCellImageMd5(String cellImageMd5) {
        this.cellImageMd5 = cellImageMd5;
    }

    public void setCellAtnType(String cellAtnType) {
        this.cellAtnType = cellAtnType;
    }

    public void setCellAtnUrl(String cellAtnUrl) {
        this.cellAtnUrl = cellAtnUrl;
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
        return cellImageUrl;
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        return cellImageMd5;
    }

    @Override
    public String toString() {
        return "CurrentMasterItem{line1='" + line1 + "', line2='" + line2 + "', line3='" + line3 +
                "', image='" + cellImageUrl + "', action=" + cellAtnType + ":" + cellAtnUrl + '}';
    }
}
