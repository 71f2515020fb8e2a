/*
 * Stand-in for com.admarvel.android.ads.AdMarvelInterstitialAds (AdMarvel ad SDK, not served by any
 * registry; a plain stand-in that lets the app run, no ad service is reached): a request that names
 * a site id receives a placeholder ad (one without fails); displaying it opens AdMarvelActivity, a
 * plain placeholder screen that reports closed when tapped. Callbacks come on the main thread.
 * The colours given are the placeholder screen's background and text.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds interstitialAds);

		void onClickInterstitialAd(String url, AdMarvelInterstitialAds interstitialAds);

		void onCloseInterstitialAd(AdMarvelInterstitialAds interstitialAds);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds interstitialAds,
				int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds interstitialAds,
				AdMarvelAd ad);

		void onRequestInterstitialAd(AdMarvelInterstitialAds interstitialAds);

		void onInterstitialDisplayed(AdMarvelInterstitialAds interstitialAds);
	}

	/** The interstitial whose screen is opening or open. */
	static volatile AdMarvelInterstitialAds displaying;

	private final Handler handler = new Handler(Looper.getMainLooper());
	final int backgroundColor;
	final int textColor;
	private AdMarvelInterstitialAdListener listener;
	private AdMarvelAd ad;
	private boolean clickRedirect;
	private boolean autoScaling;

	public AdMarvelInterstitialAds(Activity activity, int backgroundColor, int borderColor, int textColor,
			int borderWidth) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public void setEnableClickRedirect(boolean enable) {
		clickRedirect = enable;
	}

	public void setEnableAutoScaling(boolean enable) {
		autoScaling = enable;
	}

	public void setListener(AdMarvelInterstitialAdListener listener) {
		this.listener = listener;
	}

	AdMarvelInterstitialAdListener getListener() {
		return listener;
	}

	public void requestNewInterstitialAd(Activity activity, Map<String, Object> targetParams, final String partnerId,
			final String siteId) {
		AdMarvelUtils.log("Interstitial request, partnerId=" + partnerId + ", siteId=" + siteId + ", params="
				+ targetParams + ", clickRedirect=" + clickRedirect + ", autoScaling=" + autoScaling);
		if (listener != null) {
			listener.onRequestInterstitialAd(this);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(siteId)) {
					AdMarvelUtils.log("Interstitial failed: no site id");
					if (listener != null) {
						listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL,
								AdMarvelInterstitialAds.this, 0, AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
					}
				} else {
					ad = new AdMarvelAd(partnerId, siteId);
					AdMarvelUtils.log("Interstitial received: " + ad);
					if (listener != null) {
						listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL,
								AdMarvelInterstitialAds.this, ad);
					}
				}
			}
		});
	}

	public boolean isInterstitialAdAvailable() {
		return ad != null;
	}

	/** Opens the placeholder screen for the received ad; false when there is none. */
	public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad) {
		if (this.ad == null || ad != this.ad) {
			return false;
		}
		this.ad = null;
		displaying = this;
		AdMarvelUtils.log("Interstitial displayed: " + ad);
		activity.startActivity(new Intent(activity, AdMarvelActivity.class));
		return true;
	}
}
