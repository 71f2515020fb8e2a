package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

/**
 * The build settings of the station app, read once from assets/config.properties.
 */
@Singleton
public class Config {

    private final Properties properties = new Properties();

    @Inject
    public Config(Context context) {
        try {
            InputStream in = context.getAssets().open("config.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogFactory.get().e(Config.class, "can't load config.properties", e);
        }
    }

    /**
     * Null for a key that is not set.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
