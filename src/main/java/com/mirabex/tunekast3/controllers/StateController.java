/*
 * Tracks per-session playback flags (video ad, audio ad, breaking news, alarm and pre-alarm
 * starts) and request timing for breaking news and pre-roll audio. Most of it is stored as one
 * JSON string in the default shared preferences under SHARED_STATE_CONTROLLER_DATA. Some setters
 * call save at once, while the state, alarm and breaking-news-played setters only change memory
 * until a later save. load restores every saved field, and loadBreakingNewsLastPlayed restores
 * only breaking-news timing. Timing checks use SystemClock.elapsedRealtime, so stored request
 * times are only meaningful in that clock.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

/**
 * Keeps playback state and persists it to the default shared preferences
 */

@Singleton
public class StateController {
    /**
     * Request lifecycle values for breakingNewsState and preRollAudioState; isProcessing methods
     * treat any value other than NOT_REQUESTED and FINISHED as in progress.
     */
    public static final int STATE_NOT_REQUESTED = 0;
    public static final int STATE_PROCESS_REQUEST = 1;
    public static final int STATE_RECEIVED = 2;
    public static final int STATE_FAIL_TO_RECEIVE = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_FINISHED = 6;
    public static final String SHARED_STATE_CONTROLLER_DATA = "SHARED_STATE_CONTROLLER_DATA";

    private boolean adVideoDisplayed;
    private boolean adAudioPlayed;
    private boolean breakingNewsPlayed;
    private boolean calledForAlarm;
    private boolean calledForPreAlarm;
    private int breakingNewsState = STATE_NOT_REQUESTED;
    private int preRollAudioState = STATE_NOT_REQUESTED;
    private long lastRequestTimeOfBreakingNews = 0;
    private long lastRequestTimeOfPreRollAudio = 0;
    /**
     * With the default interval of -1 and a last request time of 0, the elapsed difference is at
     * least 0, so the isItTime checks return true at once.
     */
    private long requestIntervalForBreakingNews = -1;
    private long requestIntervalForPreRollAudio = -1;
    private SharedPreferences preferences;
    private Context appContext;

    /**
     * Keeps the application context, not the caller's, and binds preferences to it.
     */
    @Inject
    public StateController(Context context) {
        this.appContext = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Resets the session flags and request states and persists at once; the alarm flags and timing
     * values are kept.
     */
    public void onStart() {
        this.adVideoDisplayed = false;
        this.breakingNewsPlayed = false;
        this.adAudioPlayed = false;
        setBreakingNewsState(STATE_NOT_REQUESTED);
        setPreRollAudioState(STATE_NOT_REQUESTED);
        save();
    }

    public int getBreakingNewsState() {
        return breakingNewsState;
    }

    public void setBreakingNewsState(int breakingNewsState) {
        this.breakingNewsState = breakingNewsState;
    }

    public int getPreRollAudioState() {
        return preRollAudioState;
    }

    public void setPreRollAudioState(int preRollAudioState) {
        this.preRollAudioState = preRollAudioState;
    }

    /**
     * Same reset as onStart but without save, so stored preferences keep the earlier flags until
     * the next save.
     */
    public void clearOnResume() {
        this.adVideoDisplayed = false;
        this.breakingNewsPlayed = false;
        this.adAudioPlayed = false;
        setBreakingNewsState(STATE_NOT_REQUESTED);
        setPreRollAudioState(STATE_NOT_REQUESTED);
    }

    public void onAdVideoDisplayed() {
        this.adVideoDisplayed = true;
        save();
    }

    public boolean isAdVideoDisplayed() {
        return adVideoDisplayed;
    }

    /**
     * True for states 1 to 4 and any other value except 0 and 6.
     */
    public boolean isProcessingBreakingNews() {
        return (breakingNewsState != StateController.STATE_FINISHED) &&
                (breakingNewsState != StateController.STATE_NOT_REQUESTED);
    }

    public boolean isProcessingPreRollAudio() {
        return (preRollAudioState != StateController.STATE_FINISHED) &&
                (preRollAudioState != StateController.STATE_NOT_REQUESTED);
    }

    public void setCalledForAlarm(boolean calledForAlarm) {
        this.calledForAlarm = calledForAlarm;
    }

    public boolean isCalledForAlarm() {
        return calledForAlarm;
    }

    /**
     * True if either the alarm or the pre-alarm flag is set.
     */
    public boolean isStartedForAlarm() {
        return calledForAlarm || calledForPreAlarm;
    }

    public void setAudioAdPlayed(boolean isPlayed) {
        this.adAudioPlayed = isPlayed;
        save();
    }

    public boolean isAdAudioPlayed() {
        return adAudioPlayed;
    }

    public boolean isBreakingNewsPlayed() {
        return breakingNewsPlayed;
    }

    public void setBreakingNewsPlayed(boolean breakingNewsPlayed) {
        this.breakingNewsPlayed = breakingNewsPlayed;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Rebinds preferences as well, so later save and load calls use the new context's default
     * preferences.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean isCalledForPreAlarm() {
        return calledForPreAlarm;
    }

    public void setCalledForPreAlarm(boolean calledForPreAlarm) {
        this.calledForPreAlarm = calledForPreAlarm;
    }

    public void setLastRequestBreakingNewsTime(long lastRequestTimeOfBreakingNews) {
        this.lastRequestTimeOfBreakingNews = lastRequestTimeOfBreakingNews;
        save();
    }

    public void setLastRequestPreRollAudioTime(long lastRequestTimeOfPreRollAudio) {
        this.lastRequestTimeOfPreRollAudio = lastRequestTimeOfPreRollAudio;
        save();
    }

    public long getLastRequestBreakingNewsTime() {
        return lastRequestTimeOfBreakingNews;
    }

    public long getLastRequestPreRollVideoTime() {
        return lastRequestTimeOfPreRollAudio;
    }

    public void setUpdateIntervalForBreakingNews(long requestIntervalForBreakingNews) {
        this.requestIntervalForBreakingNews = requestIntervalForBreakingNews;
        save();
    }

    public long getRequestIntervalForBreakingNews() {
        return requestIntervalForBreakingNews;
    }

    public long getRequestIntervalForPreRollAudio() {
        return requestIntervalForPreRollAudio;
    }

    public void setUpdateIntervalForPreRollAudio(long requestIntervalForPreRollAudio) {
        this.requestIntervalForPreRollAudio = requestIntervalForPreRollAudio;
        save();
    }

    /**
     * Example: interval 60000, last request 100000, now 150000 gives 50000, which is below 60000,
     * so false; at 160000 it becomes true.
     */
    public boolean isItTimeToBreakingNews() {
        return SystemClock.elapsedRealtime() - lastRequestTimeOfBreakingNews >= requestIntervalForBreakingNews;
    }

    public boolean isItTimeToPreRollVIdeo() {
        return SystemClock.elapsedRealtime() - lastRequestTimeOfPreRollAudio >= requestIntervalForPreRollAudio;
    }

    /**
     * The two request states and the pre-roll interval are not written, so after load they keep
     * their in-memory values.
     */
    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("adVideoDisplayed", this.adVideoDisplayed);
            json.put("adAudioPlayed", this.adAudioPlayed);
            json.put("breakingNewsPlayed", this.breakingNewsPlayed);
            json.put("calledForAlarm", this.calledForAlarm);
            json.put("calledForPreAlarm", this.calledForPreAlarm);
            json.put("lastBreakingNewsPlay", this.lastRequestTimeOfBreakingNews);
            json.put("lastPreRollAudioPlay", this.lastRequestTimeOfPreRollAudio);
            json.put("requestIntervalForBreakingNews", this.requestIntervalForBreakingNews);
            String data = json.toString();
            LogFactory.get().i(StateController.class, "Saving state controller = " + data);
            // commit writes synchronously on the calling thread; any exception while building or
            // writing is caught and logged.
            this.preferences.edit().putString(SHARED_STATE_CONTROLLER_DATA, data).commit();
        } catch (Exception ex) {
            LogFactory.get().e(StateController.class, "Save state json error", ex);
        }
    }

    /**
     * Restores only the last breaking-news request time and interval and leaves every other field
     * unchanged.
     */
    public void loadBreakingNewsLastPlayed() {
        try {
            String data = this.preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
            if (!TextUtils.isEmpty(data)) {
                LogFactory.get().i(StateController.class, "Loading breaking news last Played = " + data);
                JSONObject json = new JSONObject(data);
                // optLong yields 0 for a missing key, so an absent interval becomes 0 rather than
                // the default -1.
                this.lastRequestTimeOfBreakingNews = json.optLong("lastBreakingNewsPlay");
                requestIntervalForBreakingNews = json.optLong("requestIntervalForBreakingNews");
            } else {
                LogFactory.get().w(StateController.class, "Loading breaking news last Played = data is empty");
            }
        } catch (Exception ex) {
            LogFactory.get().e(StateController.class, "Load json error", ex);
        }

    }

    /**
     * Restores every field that save writes; missing boolean keys become false and missing longs
     * 0.
     */
    public void load() {
        try {
            String data = this.preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
            LogFactory.get().i(StateController.class, "Loading state controller = " + data);
            // With nothing stored the empty string fails to parse, the error is logged, and no
            // field is changed because parsing happens before any assignment.
            JSONObject json = new JSONObject(data);
            this.adVideoDisplayed = json.optBoolean("adVideoDisplayed", false);
            this.adAudioPlayed = json.optBoolean("adAudioPlayed", false);
            this.breakingNewsPlayed = json.optBoolean("breakingNewsPlayed", false);
            this.calledForAlarm = json.optBoolean("calledForAlarm", false);
            this.calledForPreAlarm = json.optBoolean("calledForPreAlarm", false);
            this.lastRequestTimeOfBreakingNews = json.optLong("lastBreakingNewsPlay");
            this.lastRequestTimeOfPreRollAudio = json.optLong("lastPreRollAudioPlay");
            requestIntervalForBreakingNews = json.optLong("requestIntervalForBreakingNews");
        } catch (Exception ex) {
            LogFactory.get().e(StateController.class, "Load json error", ex);
        }
    }
}
