/*
 * Stand-in for com.admarvel.android.ads.AdMarvelActivity (AdMarvel ad SDK, not served by any
 * registry; a plain stand-in): the full-screen placeholder of a displayed interstitial, reading
 * "Ad". It tells the interstitial's listener it launched and was displayed; a tap (or Back) reports
 * the ad closed and closes the screen.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {

	private AdMarvelInterstitialAds interstitial;
	private boolean closeReported;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitial = AdMarvelInterstitialAds.displaying;
		TextView ad = new TextView(this);
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		ad.setTextSize(48);
		ad.setBackgroundColor(interstitial != null ? interstitial.backgroundColor : Color.WHITE);
		ad.setTextColor(interstitial != null ? interstitial.textColor : Color.BLACK);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		setContentView(ad);
		if (interstitial != null && interstitial.getListener() != null) {
			interstitial.getListener().onAdmarvelActivityLaunched(this, interstitial);
			interstitial.getListener().onInterstitialDisplayed(interstitial);
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		if (!closeReported) {
			closeReported = true;
			if (AdMarvelInterstitialAds.displaying == interstitial) {
				AdMarvelInterstitialAds.displaying = null;
			}
			AdMarvelUtils.log("Interstitial closed");
			if (interstitial != null && interstitial.getListener() != null) {
				interstitial.getListener().onCloseInterstitialAd(interstitial);
			}
		}
		finish();
	}
}
