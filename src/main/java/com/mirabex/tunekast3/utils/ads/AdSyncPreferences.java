/*
 * Wraps the three stored ad-sync settings that AdSyncController reads to decide whether to poll
 * and how often. Each accessor returns the same wrapper object, and that wrapper reads the default
 * shared preferences on every get.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.preferences.IntPreference;
import com.mirabex.tunekast3.utils.preferences.LongPreference;
import com.mirabex.tunekast3.utils.preferences.StringPreference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The station's ad-sync settings (profile ad_sync_url, ad_sync_poll in seconds, ad_sync 1 = on),
 * kept in the default shared preferences by the station loaders.
 */
@Singleton
public class AdSyncPreferences {

    private final StringPreference adSyncUrl;
    private final LongPreference adSyncPool;
    private final IntPreference adSyncEnabled;

    @Inject
    public AdSyncPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With the defaults (empty URL, period 0, flag 0), AdSyncController never starts polling;
        // it needs flag 1, a non-empty URL and a period above 0.
        adSyncUrl = new StringPreference(preferences, "SHARED_AD_SYNC_URL", "");
        adSyncPool = new LongPreference(preferences, "SHARED_AD_SYNC_POOL", 0);
        adSyncEnabled = new IntPreference(preferences, "SHARED_AD_SYNC_ENABLED", 0);
    }

    public StringPreference adSyncUrl() {
        return adSyncUrl;
    }

    /**
     * Seconds between two ad-sync requests.
     */
    public LongPreference adSyncPool() {
        return adSyncPool;
    }

    public IntPreference adSyncEnabled() {
        return adSyncEnabled;
    }
}
