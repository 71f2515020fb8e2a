package com.mirabex.tunekast3.activities.utils;

import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.ArrayList;

/**
 * The ad steps a screen is handed through WithInterstitialRequest.addAdRequest: posted at once on
 * the screen's handler, or held while the screen is paused and posted, in the order they came, when
 * it resumes.
 */
public class AdRequestQueue {

    private final ArrayList<Runnable> requests = new ArrayList<Runnable>();
    private boolean paused;

    public AdRequestQueue(boolean paused) {
        this.paused = paused;
    }

    public synchronized void add(HandlerWrapper handlerWrapper, Runnable onExecute) {
        if (!paused) {
            handlerWrapper.post(onExecute);
        } else {
            requests.add(onExecute);
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    /**
     * Posts the held steps.
     */
    public synchronized void resume(HandlerWrapper handlerWrapper) {
        paused = false;
        for (Runnable r : requests) {
            handlerWrapper.post(r);
        }
        requests.clear();
    }

    /**
     * Steps still held are dropped and never run.
     */
    public synchronized void clear() {
        requests.clear();
    }
}
