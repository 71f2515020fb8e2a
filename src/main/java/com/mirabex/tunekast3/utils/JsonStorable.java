package com.mirabex.tunekast3.utils;

import android.content.Context;

/**
 * A model kept in storage as JSON text: getJsonData() gives the text StorageDAO saves, and the
 * model's registered parser reads it back.
 */
public interface JsonStorable {

    String getJsonData(Context context);

    void setJsonData(String data);

    boolean getLoadComplete();

    void setLoadComplete(boolean loadComplete);
}
