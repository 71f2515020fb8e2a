/*
 * Stores one menu entry's display, link and enable fields as strings. It also holds an analytics
 * event object and an ad properties object, which each entry creates for itself. isAd is the only
 * logic, and it tells ad slots apart by the exact name "ad". toSimpleString gives a comparable
 * text of the user-visible fields, and toString adds the event and ad objects to that text for
 * logs.
 */
package com.mirabex.tunekast3.models;

/**
 * One entry of the navigation menu. An entry named "ad" is an ad slot and carries only ad
 * properties.
 */
public class MenuItem extends BaseModel {

    private static final long serialVersionUID = -2385029104581276655L;

    /**
     * Both objects are created with the entry and have no setters, so callers fill them in place
     * through their getters.
     */
    private AnalyticsEventSupport eventName = new AnalyticsEventSupport();
    private AdProperties adProperties = new AdProperties();

    private String name;
    private String nextScreenTitle;
    private String enableUrl;
    private String enableMd5;
    private String nextScreenUrl;
    private String viewScreen;
    private String viewType;
    private String baseMenuPosition;
    private String appRefName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public String getEnableUrl() {
        return enableUrl;
    }

    public void setEnableUrl(String enableUrl) {
        this.enableUrl = enableUrl;
    }

    public String getEnableMd5() {
        return enableMd5;
    }

    public void setEnableMd5(String enableMd5) {
        this.enableMd5 = enableMd5;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public String getViewScreen() {
        return viewScreen;
    }

    public void setViewScreen(String viewScreen) {
        this.viewScreen = viewScreen;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getBaseMenuPosition() {
        return baseMenuPosition;
    }

    public void setBaseMenuPosition(String baseMenuPosition) {
        this.baseMenuPosition = baseMenuPosition;
    }

    public String getAppRefName() {
        return appRefName;
    }

    public void setAppRefName(String appRefName) {
        this.appRefName = appRefName;
    }
    public AnalyticsEventSupport getEventName() {
        return eventName;
    }

    public AdProperties getAdProperties() {
        return adProperties;
    }

    public boolean isAd() {
        // Calling equals on the literal makes a null name give false. The match is case-sensitive,
        // so a name of "Ad" is not an ad.
        return "ad".equals(name);
    }

    /**
     * The fields that make two menus look the same to the user.
     */
    public String toSimpleString() {
        // viewScreen, baseMenuPosition, the event and the ad properties are left out. Two entries
        // that differ only in those fields give the same text.
        return "MenuItem{name='" + name + '\'' +
                ", nextScreenTitle='" + nextScreenTitle + '\'' +
                ", nextScreenUrl='" + nextScreenUrl + '\'' +
                ", enableUrl='" + enableUrl + '\'' +
                ", enableMd5='" + enableMd5 + '\'' +
                ", viewType='" + viewType + '\'' +
                ", appRefName='" + appRefName + '\'' +
                '}';
    }

    @Override
    public String toString() {
        return toSimpleString() + " " + eventName + " " + adProperties;
    }
}
