/*
 * Holds every stored interstitial and pre-roll video ad setting behind typed preference wrappers,
 * and keeps three ad-data records as JSON strings. The constructor builds the wrappers once over
 * the default shared preferences, and each accessor returns the same one. The three records go
 * through the shared AdInterstitialDataParser, serialized on save and parsed on load. A flag left
 * unset reads as false and a number reads as 0.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

/**
 * The interstitial and pre-roll video ad settings, kept in the default shared preferences.
 * Delays without a unit are seconds; pool (poll) times and restart delays are milliseconds.
 */
@Singleton
public class InterstitialPreferences {

    private static final String AD_INTERSTITIAL_DATA = "SHARED_AD_INTERSTITIAL_DATA";
    private static final String AD_VIDEO_DATA = "SHARED_AD_VIDEO_DATA";
    /**
     * The three ad-data records are stored as JSON text under these keys rather than through
     * wrappers.
     */
    private static final String PAGE_MASTER_AD_VIDEO_DATA = "SHARED_PAGE_MASTER_AD_VIDEO_DATA";

    private final SharedPreferences preferences;
    /**
     * One parser serves every save and load below.
     */
    private final AdInterstitialDataParser parser = new AdInterstitialDataParser();

    private final IntPreference adInterstitialShowDelay;
    private final LongPreference adInterstitialPool;
    private final LongPreference adVideoRestartDelay;
    private final LongPreference episodePreRollVideoLastPlayTime;
    private final BooleanPreference skipInterstitialAfterVideo;
    private final BooleanPreference skipInterstitialAfterBackground;
    private final BooleanPreference enabledAdAudioVideo;
    private final BooleanPreference showAdVideo;
    private final BooleanPreference adInterstitialOnceDisplayed;

    @Inject
    public InterstitialPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every number defaults to 0 and every flag to false until a value is stored; changing a
        // key string here leaves values already stored under the old key unread.
        adInterstitialShowDelay = new IntPreference(preferences, "SHARED_AD_INTERSTITIAL_SHOW_DELAY", 0);
        adInterstitialPool = new LongPreference(preferences, "SHARED_AD_INTERSTITIAL_POOL", 0);
        adVideoRestartDelay = new LongPreference(preferences, "SHARED_AD_VIDEO_RESTART_DELAY", 0);
        episodePreRollVideoLastPlayTime = new LongPreference(preferences, "SHARED_EPISODE_PRE_ROLL_VIDEO_LAST_PLAY_TIME", 0);
        skipInterstitialAfterVideo = new BooleanPreference(preferences, "SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO");
        skipInterstitialAfterBackground = new BooleanPreference(preferences, "SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND");
        enabledAdAudioVideo = new BooleanPreference(preferences, "SHARED_ENABLED_AD_AUDIO_VIDEO");
        showAdVideo = new BooleanPreference(preferences, "SHARED_SHOW_AD_VIDEO");
        adInterstitialOnceDisplayed = new BooleanPreference(preferences, "SHARED_AD_INTERSTITIAL_ONCE_DISPLAYED");
    }

    /**
     * Seconds before the first interstitial.
     */
    public IntPreference adInterstitialShowDelay() {
        return adInterstitialShowDelay;
    }

    /**
     * Milliseconds between two interstitials.
     */
    public LongPreference adInterstitialPool() {
        return adInterstitialPool;
    }

    public LongPreference adVideoRestartDelay() {
        return adVideoRestartDelay;
    }

    public LongPreference episodePreRollVideoLastPlayTime() {
        return episodePreRollVideoLastPlayTime;
    }

    public BooleanPreference skipInterstitialAfterVideo() {
        return skipInterstitialAfterVideo;
    }

    public BooleanPreference skipInterstitialAfterBackground() {
        return skipInterstitialAfterBackground;
    }

    public BooleanPreference enabledAdAudioVideo() {
        return enabledAdAudioVideo;
    }

    public BooleanPreference showAdVideo() {
        return showAdVideo;
    }

    public BooleanPreference adInterstitialOnceDisplayed() {
        return adInterstitialOnceDisplayed;
    }

    public void saveAdInterstitialData(AdInterstitialData data) {
        // Saving over a key replaces the older record entirely.
        save(AD_INTERSTITIAL_DATA, data);
    }

    public void saveAdVideoData(AdInterstitialData data) {
        save(AD_VIDEO_DATA, data);
    }

    /**
     * Kept under its own key, separate from the AD_VIDEO_DATA record.
     */
    public void savePageMasterAdVideoData(AdInterstitialData data) {
        save(PAGE_MASTER_AD_VIDEO_DATA, data);
    }

    /**
     * Null when none was saved.
     */
    public AdInterstitialData loadAdInterstitialData() {
        // The key's string goes straight to the parser, or null when the key is missing.
        return parser.parse(preferences.getString(AD_INTERSTITIAL_DATA, null));
    }

    /**
     * Null when none was saved.
     */
    public AdInterstitialData loadPageMasterAdVideoData() {
        return parser.parse(preferences.getString(PAGE_MASTER_AD_VIDEO_DATA, null));
    }

    private void save(String key, AdInterstitialData data) {
        JSONObject json = parser.serialize(data, null);
        // When serialize gives no JSON, the key is removed rather than left holding an older
        // record, so a later load finds nothing saved.
        if (json != null) {
            // commit writes synchronously, so a load right after the save sees the new text.
            preferences.edit().putString(key, json.toString()).commit();
        } else {
            preferences.edit().remove(key).commit();
        }
    }
}
