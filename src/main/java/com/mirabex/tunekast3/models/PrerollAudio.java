package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-roll audio ad: its URL, how often (in seconds) it is played and the tracking URLs
 * called when it plays.
 */
public class PrerollAudio extends BaseModel {

    private static final long serialVersionUID = 6863290317465702273L;

    private String audioUrl;
    private int audioInterval;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getAudioInterval() {
        return audioInterval;
    }

    public void setAudioInterval(int audioInterval) {
        this.audioInterval = audioInterval;
    }
    private List<String> audioTrackingUrls = new ArrayList<String>();

    public List<String> getAudioTrackingUrls() {
        return audioTrackingUrls;
    }

    /**
     * Empty string when no tracking URL is set.
     */
    public String getFirstNotEmptyTrackingUrl() {
        for (String url : audioTrackingUrls) {
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return "PrerollAudio{audioUrl='" + audioUrl + "', interval=" + audioInterval + ", tracking=" + audioTrackingUrls + '}';
    }
}
