package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

/**
 * An entry the current-master views draw (now-playing or slider): two lines of text and the action
 * (type and URL) a tap on it starts. Its picture is named by the subclass.
 */
public abstract class DisplayableMasterItem extends BaseModel implements CurrentMasterFactory.CurrentPlayingDisplayableItem {

    private static final long serialVersionUID = 2716083529166419552L;

    private String line1;
    private String line2;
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
}
