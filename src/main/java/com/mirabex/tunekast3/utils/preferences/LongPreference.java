/*
 * Reads and writes one long key of a SharedPreferences, with a default fixed at construction; set
 * commits at once.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

/**
 * A long kept in the shared preferences under one key.
 */
public class LongPreference {

    private final SharedPreferences preferences;
    private final String key;
    private final long defaultValue;

    public LongPreference(SharedPreferences preferences, String key, long defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get() {
        // Returns the default only while the key is unset, for example 0 for an unset
        // SHARED_AD_SYNC_POOL.
        return preferences.getLong(key, defaultValue);
    }

    public void set(long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
