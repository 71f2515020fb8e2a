/*
 * Carries one banner request for an AdMarvelView from whichever thread asked to the screen that
 * runs it. AdMarvelRequestController posts the request to its own handler. run then hands the
 * screen a step that sets the listener and calls requestNewAd, so the SDK call happens only when
 * the screen runs that step. The constructor sets every field once, and only that step reads them.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.Map;

/**
 * One banner request for an AdMarvelView. Run on the handler's thread, it hands the SDK call to
 * the screen, which makes it at once or when it is resumed.
 */
public class AdMarvelBannerRequest implements Runnable {
    private AdLoggerHelper logger = new AdLoggerHelper(AdMarvelBannerRequest.class);

    private String message;
    private Map<String, Object> params;
    private String partnerId;
    private String siteId;
    private WithInterstitialRequest activity;
    private AdMarvelView.AdMarvelViewListener listener;
    private AdMarvelView adView;
    /**
     * The handler that AdMarvelRequestController posts this request to, reached through
     * getHandler.
     */
    private HandlerWrapper handler;

    public AdMarvelBannerRequest(String message, Map<String, Object> params, String partnerId, String siteId,
                                 WithInterstitialRequest activity, AdMarvelView.AdMarvelViewListener listener,
                                 AdMarvelView adView, HandlerWrapper handler) {
        this.message = message;
        this.params = params;
        this.partnerId = partnerId;
        this.siteId = siteId;
        this.activity = activity;
        this.listener = listener;
        this.adView = adView;
        this.handler = handler;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    @Override
    public void run() {
        activity.addAdRequest(new Runnable() {
            @Override
            public void run() {
                logger.i("Request banner : " + message + ", partnerId : " + partnerId + ", siteId : " + siteId + ", params : " + params);
                // The listener is set right before requestNewAd, so this request's received or
                // failed callback reaches this listener even if the same view was given another
                // one earlier.
                adView.setListener(listener);
                adView.requestNewAd(params, partnerId, siteId, activity.asActivity());
            }
        });
    }
}
