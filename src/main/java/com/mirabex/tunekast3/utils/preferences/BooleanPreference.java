/*
 * Reads and writes one boolean key of a SharedPreferences, and every write commits at once.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

/**
 * A flag kept in the shared preferences under one key; unset reads as false.
 */
public class BooleanPreference {

    private final SharedPreferences preferences;
    private final String key;

    public BooleanPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public boolean get() {
        return preferences.getBoolean(key, false);
    }

    public boolean isIt() {
        return get();
    }

    public void set(boolean value) {
        // commit writes synchronously, so the next get sees the new value.
        preferences.edit().putBoolean(key, value).commit();
    }

    public void set() {
        set(true);
    }

    public void clear() {
        // Removing the key makes get read false again, the same as a key that was never set.
        preferences.edit().remove(key).commit();
    }
}
