/*
 * Wraps one key of a SharedPreferences: get reads the stored string and falls back to the default
 * given at construction, and set writes a new one.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

/**
 * A string kept in the shared preferences under one key.
 */
public class StringPreference {

    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    public StringPreference(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return preferences.getString(key, defaultValue);
    }

    public void set(String value) {
        // commit writes synchronously, so a get made right after this call sees the new value.
        preferences.edit().putString(key, value).commit();
    }
}
