package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;

import java.util.Map;

/**
 * Makes the banner listeners of a screen. A listener marks its AdMarvelView with
 * R.id.ad_marvel_view_has_ad_to_show (true once an ad came, false after a failure) and runs the
 * caller's runnable for the outcome.
 */
public class AdMarvelFactory {
    private AdLoggerHelper logger = new AdLoggerHelper(AdMarvelFactory.class);

    /**
     * Targeting parameters of the latest banner request made through this factory.
     */
    private Map<String, Object> additionalParams;

    public AdMarvelView.AdMarvelViewListener createAdViewListener(final Runnable onReceived, final Runnable onFailed, final String tag) {
        return new AdMarvelView.AdMarvelViewListener() {
            @Override
            public void onReceiveAd(AdMarvelView adMarvelView) {
                logger.i(tag + ": banner received");
                adMarvelView.setTag(R.id.ad_marvel_view_has_ad_to_show, true);
                if (onReceived != null) {
                    onReceived.run();
                }
            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
                logger.w(tag + ": fail to receive banner, code = " + errorCode + ", reason = " + errorReason
                        + ", params = " + additionalParams);
                adMarvelView.setTag(R.id.ad_marvel_view_has_ad_to_show, false);
                if (onFailed != null) {
                    onFailed.run();
                }
            }
        };
    }

    public void setAdditionalParams(Map<String, Object> additionalParams) {
        this.additionalParams = additionalParams;
    }
}
