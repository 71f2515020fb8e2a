package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;

/**
 * Logger of the ad classes: every line goes to LogFactory under the class the helper was made for.
 */
public class AdLoggerHelper {
    private Class owner;

    public AdLoggerHelper(Class owner) {
        this.owner = owner;
    }

    public void i(String message) {
        LogFactory.get().i(owner, message);
    }

    public void w(String message) {
        LogFactory.get().w(owner, message);
    }

    public void e(String message) {
        LogFactory.get().e(owner, message);
    }

    public void e(String message, Throwable th) {
        LogFactory.get().e(owner, message, th);
    }
}
