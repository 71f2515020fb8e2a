/*
 * Stand-in for com.admarvel.android.ads.AdMarvelView (AdMarvel ad SDK, not served by any registry;
 * a plain stand-in that lets the app run, no ad service is reached): the banner view. A request
 * that names a site id answers onReceiveAd through the listener and shows a placeholder ad, a solid
 * block reading "Ad"; a request without one answers onFailedToReceiveAd. The placeholder neither
 * animates, expands nor refreshes, so those switches and pause/resume change nothing.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

	/** Height of the placeholder banner, in dp (the usual 320x50 banner). */
	static final int BANNER_HEIGHT_DP = 50;
	static final int PLACEHOLDER_COLOR = Color.rgb(0x66, 0x66, 0x66);

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;
	private boolean destroyed;

	public AdMarvelView(Context context) {
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setAdMarvelBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void allowAdsToExpandOrOpenWithoutClick(boolean allow) {
	}

	public void notifyAddedToListView() {
	}

	public void pause(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, final String siteId,
			Activity activity) {
		AdMarvelUtils.log("Banner request, partnerId=" + partnerId + ", siteId=" + siteId + ", params=" + targetParams);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				if (TextUtils.isEmpty(siteId)) {
					AdMarvelUtils.log("Banner failed: no site id");
					if (listener != null) {
						listener.onFailedToReceiveAd(AdMarvelView.this, 0,
								AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
					}
					return;
				}
				showPlaceholder();
				AdMarvelUtils.log("Banner received, siteId=" + siteId);
				if (listener != null) {
					listener.onReceiveAd(AdMarvelView.this);
				}
			}
		});
	}

	private void showPlaceholder() {
		removeAllViews();
		TextView ad = new TextView(getContext());
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(PLACEHOLDER_COLOR);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
				getResources().getDisplayMetrics());
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
