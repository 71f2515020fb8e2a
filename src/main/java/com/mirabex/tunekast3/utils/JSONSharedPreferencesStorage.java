package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.mirabex.tunekast3.models.AdRequestProperties;
import com.axhive.logging.LogFactory;

/**
 * Keeps a model in the shared preferences as its JSON text.
 */
public class JSONSharedPreferencesStorage {

    /**
     * Stored under the tag name of the properties.
     */
    public static void save(AdRequestProperties properties, SharedPreferences preferences) {
        preferences.edit().putString(properties.getTagName(), properties.getJsonData(null)).commit();
    }

    /**
     * A new instance of dataClass (a JsonStorable) given the stored text, or null when nothing is
     * stored under the key.
     */
    public static Object get(String key, Class<?> dataClass, SharedPreferences preferences) {
        Object result = null;
        String text = preferences.getString(key, null);
        if (text != null) {
            try {
                JsonStorable data = (JsonStorable) dataClass.newInstance();
                data.setJsonData(text);
                data.setLoadComplete(true);
                result = data;
            } catch (Exception e) {
                LogFactory.get().e(JSONSharedPreferencesStorage.class, "fail to read " + key, e);
            }
        }
        return result;
    }
}
