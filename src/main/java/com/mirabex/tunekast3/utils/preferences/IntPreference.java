/*
 * Reads and writes one int key of a SharedPreferences, with a default fixed at construction.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

/**
 * An int kept in the shared preferences under one key.
 */
public class IntPreference {

    private final SharedPreferences preferences;
    private final String key;
    private final int defaultValue;

    public IntPreference(SharedPreferences preferences, String key, int defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        // The default is returned only while the key is unset; any stored value wins, including 0.
        return preferences.getInt(key, defaultValue);
    }

    public void set(int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
