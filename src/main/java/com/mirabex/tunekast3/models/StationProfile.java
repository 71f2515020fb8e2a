/*
 * Carries the station configuration as one flat set of mutable fields filled through setters, plus
 * a list of resolved stream URLs. getJsonData builds the stored text by parsing the inherited
 * jsonData, writing streamUrls into it under "stream_urls" and turning it back into text, so URLs
 * must be added with addStreamUrls before that call for them to be kept. Most values are strings
 * stored exactly as given, sizes and durations included, and no setter checks or converts its
 * argument. toString prints only a few identifying fields with the stream list and the inherited
 * loadComplete flag.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station profile: every URL and setting the app reads from the station service. The stored
 * form is the server JSON plus "stream_urls", the stream list already resolved, so a cached profile
 * is read back without fetching the .pls again.
 */
public class StationProfile extends BaseModel {

    private static final long serialVersionUID = 3209386517241902154L;

    /**
     * Flags are primitive booleans, so a flag that was never set reads false.
     */
    private boolean adInerstitialBackgroundSkip;
    /**
     * Numeric settings are primitives with no initializer and read 0 until set.
     */
    private int adInerstitialDelay;
    private boolean adInerstitialSkip;
    /**
     * Video sizes are kept as the strings received; nothing in this class parses them into
     * numbers.
     */
    private String adPrerollVideoHeight;
    private String adPrerollVideoParameters;
    private String adPrerollVideoPartnerId;
    /**
     * A long with no initializer, so it reads 0 until set.
     */
    private long adPrerollVideoRestartInBackground;
    private String adPrerollVideoSiteId;
    private String adPrerollVideoWidth;
    /**
     * An int that reads 0 until set; any value is accepted.
     */
    private int adSync;
    private long adSyncPoll;
    private String adSyncUrl;
    private String adWifiCheck;
    private String alarmIntro;
    private String alarmUrl;
    private String alertUrl;
    private String analyticsCode;
    private String appLogUrl;
    private String appSharingUrl;
    private String appVersion;
    private String appVersionCtrl;
    private String appVersionText;
    private String appVersionUrl;
    /**
     * Reads 0 until set; the setter stores negative values too.
     */
    private long audioMessageDuration;
    private String audioMessageUrl;
    private String breakingNewsUrl;
    private String callSign;
    private int channelCount;
    private String currentUrl;
    private String displayStationName;
    private boolean fullMultistationMenu;
    private String groupName;
    private String hdLineUrl;
    /**
     * Each picture URL field has an Md5 field with the same stem, such as iconUrl with iconMd5;
     * they have separate setters, so one can be set while the other stays null.
     */
    private String iconMd5;
    private String iconUrl;
    private String listBackgroundMd5;
    private String listBackgroundUrl;
    private String logoMd5;
    private String logoUrl;
    private String mainBackgroundMd5;
    private String mainBackgroundUrl;
    private String menuOpen;
    private String multistationCallSign;
    private String navigationControlMd5;
    private String navigationControlUrl;
    private String nextScreenUrl;
    private String noCoverMd5;
    private String noCoverUrl;
    private String pageMasterUrl;
    private String podcastSearchUrl;
    private String prerollAudioUrl;
    private boolean prerollVideoPrerollAudioEnabled;
    private String promoUrl;
    private String registrationUrl;
    private int rssHeadlines;
    private String rssUrl;
    private int sampleRate;
    private String sliderUrl;
    /**
     * A duration held as text, so any parsing and handling of non-numeric or null values is left
     * to the reader.
     */
    private String splashDuration;
    private String splashScreenMd5;
    private String splashScreenUlr;
    private String stationId;
    private String stationListUrl;
    /**
     * Reads 0 until setStationType is called.
     */
    private int stationType;
    private String streamAlertUrl;
    private String streamParameters;
    private String streamType;
    /**
     * The single stream address as configured, kept apart from the streamUrls list below.
     */
    private String streamUrl;
    private String streamUrlSrc;
    /**
     * The traffic and weather alert pictures each have an enabled and a pressed state, each with
     * its own URL and md5: four values per alert kind, all set independently.
     */
    private String trafficAlertEnabledImgMd5;
    private String trafficAlertEnabledImgUrl;
    private String trafficAlertPressedImgMd5;
    private String trafficAlertPressedImgUrl;
    private String trafficUrl;
    private String weatherAlertEnabledImgMd5;
    private String weatherAlertEnabledImgUrl;
    private String weatherAlertPressedImgMd5;
    private String weatherAlertPressedImgUrl;
    private String weatherAudioUrl;
    private String weatherUrl;
    private String webSiteUrl;

    /**
     * Resolved stream addresses; starting empty means getJsonData writes an empty array when
     * nothing was added.
     */
    private List<String> streamUrls = new ArrayList<String>();

    /**
     * Example: jsonData {"a":1} with streamUrls [u1, u2] gives text holding both "a":1 and
     * "stream_urls":["u1","u2"]. put replaces any "stream_urls" already present, so text read back
     * from a cached profile and saved again keeps one key, not two.
     */
    @Override
    public String getJsonData(Context context) {
        // Defaults to the raw text, which is returned as is when jsonData is null or cannot be
        // parsed.
        String result = jsonData;
        // Without server text there is nothing to add to.
        if (jsonData != null) {
            try {
                // Throws JSONException when jsonData is not a JSON object, such as an array or
                // broken text; the catch below then leaves result as the raw text without
                // stream_urls.
                JSONObject json = new JSONObject(jsonData);
                // The array is built from the list as it is at call time, so the text holds only
                // URLs added before this call.
                json.put("stream_urls", new JSONArray(streamUrls));
                result = json.toString();
            } catch (JSONException e) {
                // The failure is only logged; the caller gets the unmodified text and cannot tell
                // from the return value that stream_urls is missing.
                LogFactory.get().e(StationProfile.class, "fail to get json", e);
            }
        }
        return result;
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in later getJsonData and
     * toString calls.
     */
    public List<String> getStreamUrls() {
        return streamUrls;
    }

    /**
     * Appends in order and keeps duplicates, so adding the same list twice stores each URL twice;
     * a null argument makes addAll throw NullPointerException.
     */
    public void addStreamUrls(List<String> urls) {
        streamUrls.addAll(urls);
    }

    public boolean getAdInerstitialBackgroundSkip() {
        return adInerstitialBackgroundSkip;
    }

    public void setAdInerstitialBackgroundSkip(boolean adInerstitialBackgroundSkip) {
        this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
    }

    public int getAdInerstitialDelay() {
        return adInerstitialDelay;
    }

    /**
     * Stores the value as given; negative numbers are accepted since nothing checks the range.
     */
    public void setAdInerstitialDelay(int adInerstitialDelay) {
        this.adInerstitialDelay = adInerstitialDelay;
    }

    public boolean getAdInerstitialSkip() {
        return adInerstitialSkip;
    }

    public void setAdInerstitialSkip(boolean adInerstitialSkip) {
        this.adInerstitialSkip = adInerstitialSkip;
    }

    public void setAdPrerollVideoHeight(String adPrerollVideoHeight) {
        this.adPrerollVideoHeight = adPrerollVideoHeight;
    }

    public String getAdPrerollVideoParameters() {
        return adPrerollVideoParameters;
    }

    public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
        this.adPrerollVideoParameters = adPrerollVideoParameters;
    }

    public String getAdPrerollVideoPartnerId() {
        return adPrerollVideoPartnerId;
    }

    public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
        this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
    }

    public long getAdPrerollVideoRestartInBackground() {
        return adPrerollVideoRestartInBackground;
    }

    public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground) {
        this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
    }

    public String getAdPrerollVideoSiteId() {
        return adPrerollVideoSiteId;
    }

    public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
        this.adPrerollVideoSiteId = adPrerollVideoSiteId;
    }

    public void setAdPrerollVideoWidth(String adPrerollVideoWidth) {
        this.adPrerollVideoWidth = adPrerollVideoWidth;
    }

    public int getAdSync() {
        return adSync;
    }

    public void setAdSync(int adSync) {
        this.adSync = adSync;
    }

    public long getAdSyncPoll() {
        return adSyncPoll;
    }

    /**
     * Any long is stored, 0 and negatives included; nothing here enforces a minimum.
     */
    public void setAdSyncPoll(long adSyncPoll) {
        this.adSyncPoll = adSyncPoll;
    }

    public String getAdSyncUrl() {
        return adSyncUrl;
    }

    public void setAdSyncUrl(String adSyncUrl) {
        this.adSyncUrl = adSyncUrl;
    }

    public void setAdWifiCheck(String adWifiCheck) {
        this.adWifiCheck = adWifiCheck;
    }

    public String getAlarmIntro() {
        return alarmIntro;
    }

    public void setAlarmIntro(String alarmIntro) {
        this.alarmIntro = alarmIntro;
    }

    public String getAlarmUrl() {
        return alarmUrl;
    }

    public void setAlarmUrl(String alarmUrl) {
        this.alarmUrl = alarmUrl;
    }

    public void setAlertUrl(String alertUrl) {
        this.alertUrl = alertUrl;
    }

    public void setAnalyticsCode(String analyticsCode) {
        this.analyticsCode = analyticsCode;
    }

    public String getAppLogUrl() {
        return appLogUrl;
    }

    public void setAppLogUrl(String appLogUrl) {
        this.appLogUrl = appLogUrl;
    }

    public String getAppSharingUrl() {
        return appSharingUrl;
    }

    public void setAppSharingUrl(String appSharingUrl) {
        this.appSharingUrl = appSharingUrl;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionCtrl() {
        return appVersionCtrl;
    }

    public void setAppVersionCtrl(String appVersionCtrl) {
        this.appVersionCtrl = appVersionCtrl;
    }

    public String getAppVersionText() {
        return appVersionText;
    }

    public void setAppVersionText(String appVersionText) {
        this.appVersionText = appVersionText;
    }

    public String getAppVersionUrl() {
        return appVersionUrl;
    }

    public void setAppVersionUrl(String appVersionUrl) {
        this.appVersionUrl = appVersionUrl;
    }

    public long getAudioMessageDuration() {
        return audioMessageDuration;
    }

    /**
     * Stored unchanged; the unit is not fixed by this class.
     */
    public void setAudioMessageDuration(long audioMessageDuration) {
        this.audioMessageDuration = audioMessageDuration;
    }

    public String getAudioMessageUrl() {
        return audioMessageUrl;
    }

    public void setAudioMessageUrl(String audioMessageUrl) {
        this.audioMessageUrl = audioMessageUrl;
    }

    public String getBreakingNewsUrl() {
        return breakingNewsUrl;
    }

    public void setBreakingNewsUrl(String breakingNewsUrl) {
        this.breakingNewsUrl = breakingNewsUrl;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Stored as given; nothing here compares it with the size of streamUrls.
     */
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getDisplayStationName() {
        return displayStationName;
    }

    public void setDisplayStationName(String displayStationName) {
        this.displayStationName = displayStationName;
    }

    /**
     * false until set, as with the other boolean flags.
     */
    public boolean isFullMultistationMenu() {
        return fullMultistationMenu;
    }

    public void setFullMultistationMenu(boolean fullMultistationMenu) {
        this.fullMultistationMenu = fullMultistationMenu;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHdLineUrl(String hdLineUrl) {
        this.hdLineUrl = hdLineUrl;
    }

    public String getIconMd5() {
        return iconMd5;
    }

    public void setIconMd5(String iconMd5) {
        this.iconMd5 = iconMd5;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setListBackgroundMd5(String listBackgroundMd5) {
        this.listBackgroundMd5 = listBackgroundMd5;
    }

    public void setListBackgroundUrl(String listBackgroundUrl) {
        this.listBackgroundUrl = listBackgroundUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public void setLogoMd5(String logoMd5) {
        this.logoMd5 = logoMd5;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setMainBackgroundMd5(String mainBackgroundMd5) {
        this.mainBackgroundMd5 = mainBackgroundMd5;
    }

    public void setMainBackgroundUrl(String mainBackgroundUrl) {
        this.mainBackgroundUrl = mainBackgroundUrl;
    }

    public void setMenuOpen(String menuOpen) {
        this.menuOpen = menuOpen;
    }

    /**
     * Held apart from callSign; setting one leaves the other unchanged.
     */
    public String getMultistationCallSign() {
        return multistationCallSign;
    }

    public void setMultistationCallSign(String multistationCallSign) {
        this.multistationCallSign = multistationCallSign;
    }

    public void setNavigationControlMd5(String navigationControlMd5) {
        this.navigationControlMd5 = navigationControlMd5;
    }

    public String getNavigationControlUrl() {
        return navigationControlUrl;
    }

    public void setNavigationControlUrl(String navigationControlUrl) {
        this.navigationControlUrl = navigationControlUrl;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public String getNoCoverMd5() {
        return noCoverMd5;
    }

    public void setNoCoverMd5(String noCoverMd5) {
        this.noCoverMd5 = noCoverMd5;
    }

    public String getNoCoverUrl() {
        return noCoverUrl;
    }

    public void setNoCoverUrl(String noCoverUrl) {
        this.noCoverUrl = noCoverUrl;
    }

    public String getPageMasterUrl() {
        return pageMasterUrl;
    }

    public void setPageMasterUrl(String pageMasterUrl) {
        this.pageMasterUrl = pageMasterUrl;
    }

    public void setPodcastSearchUrl(String podcastSearchUrl) {
        this.podcastSearchUrl = podcastSearchUrl;
    }

    public String getPrerollAudioUrl() {
        return prerollAudioUrl;
    }

    public void setPrerollAudioUrl(String prerollAudioUrl) {
        this.prerollAudioUrl = prerollAudioUrl;
    }

    /**
     * false until the setter is called.
     */
    public boolean isPrerollVideoPrerollAudioEnabled() {
        return prerollVideoPrerollAudioEnabled;
    }

    public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled) {
        this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
    }

    public void setPromoUrl(String promoUrl) {
        this.promoUrl = promoUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    /**
     * Stored as given; nothing in this class bounds the value.
     */
    public void setRssHeadlines(int rssHeadlines) {
        this.rssHeadlines = rssHeadlines;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Any int is stored, 0 included; no rate is checked here.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getSliderUrl() {
        return sliderUrl;
    }

    public void setSliderUrl(String sliderUrl) {
        this.sliderUrl = sliderUrl;
    }

    /**
     * Stored as text; whoever reads it must parse it and cope with null or non-numeric values.
     */
    public void setSplashDuration(String splashDuration) {
        this.splashDuration = splashDuration;
    }

    public String getSplashScreenMd5() {
        return splashScreenMd5;
    }

    public void setSplashScreenMd5(String splashScreenMd5) {
        this.splashScreenMd5 = splashScreenMd5;
    }

    public String getSplashScreenUlr() {
        return splashScreenUlr;
    }

    public void setSplashScreenUlr(String splashScreenUlr) {
        this.splashScreenUlr = splashScreenUlr;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationListUrl() {
        return stationListUrl;
    }

    public void setStationListUrl(String stationListUrl) {
        this.stationListUrl = stationListUrl;
    }

    /**
     * 0 until set, since the field is a primitive int with no initializer.
     */
    public int getStationType() {
        return stationType;
    }

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    public String getStreamAlertUrl() {
        return streamAlertUrl;
    }

    public void setStreamAlertUrl(String streamAlertUrl) {
        this.streamAlertUrl = streamAlertUrl;
    }

    public String getStreamParameters() {
        return streamParameters;
    }

    public void setStreamParameters(String streamParameters) {
        this.streamParameters = streamParameters;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Changes only this field; the streamUrls list and the stored JSON text are not touched.
     */
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrlSrc() {
        return streamUrlSrc;
    }

    /**
     * Kept apart from streamUrl and the list; nothing in this class derives one from another.
     */
    public void setStreamUrlSrc(String streamUrlSrc) {
        this.streamUrlSrc = streamUrlSrc;
    }

    public String getTrafficAlertEnabledImgMd5() {
        return trafficAlertEnabledImgMd5;
    }

    public void setTrafficAlertEnabledImgMd5(String trafficAlertEnabledImgMd5) {
        this.trafficAlertEnabledImgMd5 = trafficAlertEnabledImgMd5;
    }

    public String getTrafficAlertEnabledImgUrl() {
        return trafficAlertEnabledImgUrl;
    }

    public void setTrafficAlertEnabledImgUrl(String trafficAlertEnabledImgUrl) {
        this.trafficAlertEnabledImgUrl = trafficAlertEnabledImgUrl;
    }

    public String getTrafficAlertPressedImgMd5() {
        return trafficAlertPressedImgMd5;
    }

    public void setTrafficAlertPressedImgMd5(String trafficAlertPressedImgMd5) {
        this.trafficAlertPressedImgMd5 = trafficAlertPressedImgMd5;
    }

    public String getTrafficAlertPressedImgUrl() {
        return trafficAlertPressedImgUrl;
    }

    public void setTrafficAlertPressedImgUrl(String trafficAlertPressedImgUrl) {
        this.trafficAlertPressedImgUrl = trafficAlertPressedImgUrl;
    }

    public String getTrafficUrl() {
        return trafficUrl;
    }

    public void setTrafficUrl(String trafficUrl) {
        this.trafficUrl = trafficUrl;
    }

    public String getWeatherAlertEnabledImgMd5() {
        return weatherAlertEnabledImgMd5;
    }

    public void setWeatherAlertEnabledImgMd5(String weatherAlertEnabledImgMd5) {
        this.weatherAlertEnabledImgMd5 = weatherAlertEnabledImgMd5;
    }

    public String getWeatherAlertEnabledImgUrl() {
        return weatherAlertEnabledImgUrl;
    }

    public void setWeatherAlertEnabledImgUrl(String weatherAlertEnabledImgUrl) {
        this.weatherAlertEnabledImgUrl = weatherAlertEnabledImgUrl;
    }

    public String getWeatherAlertPressedImgMd5() {
        return weatherAlertPressedImgMd5;
    }

    public void setWeatherAlertPressedImgMd5(String weatherAlertPressedImgMd5) {
        this.weatherAlertPressedImgMd5 = weatherAlertPressedImgMd5;
    }

    public String getWeatherAlertPressedImgUrl() {
        return weatherAlertPressedImgUrl;
    }

    public void setWeatherAlertPressedImgUrl(String weatherAlertPressedImgUrl) {
        this.weatherAlertPressedImgUrl = weatherAlertPressedImgUrl;
    }

    public String getWeatherAudioUrl() {
        return weatherAudioUrl;
    }

    public void setWeatherAudioUrl(String weatherAudioUrl) {
        this.weatherAudioUrl = weatherAudioUrl;
    }

    public String getWeatherUrl() {
        return weatherUrl;
    }

    public void setWeatherUrl(String weatherUrl) {
        this.weatherUrl = weatherUrl;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public void setWebSiteUrl(String webSiteUrl) {
        this.webSiteUrl = webSiteUrl;
    }

    @Override
    public String toString() {
        // Only identity fields, the stream list and the inherited loadComplete flag are printed;
        // the URL and ad settings are left out, so two profiles that differ only there print
        // alike.
        return "StationProfile{stationId='" + stationId + '\'' +
                ", callSign='" + callSign + '\'' +
                ", displayStationName='" + displayStationName + '\'' +
                ", stationType=" + stationType +
                ", streamUrls=" + streamUrls +
                ", loadComplete=" + loadComplete +
                '}';
    }
}
