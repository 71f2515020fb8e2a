/*
 * Stand-in for com.admarvel.android.ads.AdMarvelAd (AdMarvel ad SDK, not served by any registry;
 * a plain stand-in): the placeholder ad an interstitial request received, named by its partner and
 * site ids.
 */
package com.admarvel.android.ads;

public class AdMarvelAd {

	private final String partnerId;
	private final String siteId;

	AdMarvelAd(String partnerId, String siteId) {
		this.partnerId = partnerId;
		this.siteId = siteId;
	}

	@Override
	public String toString() {
		return "AdMarvelAd{partnerId=" + partnerId + ", siteId=" + siteId + "}";
	}
}
