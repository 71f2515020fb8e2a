package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.activities.utils.AdRequestQueue;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the screens with a banner ad: the banner is requested again every poll time of its
 * properties while the screen is resumed. The screen is also the current activity of the
 * InterstitialController, which hands it its ad steps through addAdRequest.
 */
public abstract class BaseAdActivity extends BaseActivity implements WithInterstitialRequest {

	/**
	 * An idle secondary screen closes after this time without a key or touch.
	 */
	public static final long AUTO_CLOSE_DELAY = 10 * 60 * 1000;

	@Inject
	protected UiManager uiManager;
	@Inject
	protected AudioServiceController audioServiceController;
	@Inject
	protected PodcastDownloader podcastDownloader;
	@Inject
	protected UiCalculations uiCalculations;
	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AdSyncController adSyncController;
	@Inject
	protected AdMarvelRequestController adMarvelRequestController;

	protected AdMarvelFactory adMarvelFactory;
	protected AdLoggerHelper logger;
	protected Timer adBannerTimer;
	protected AutoCloseController autoCloseController = new AutoCloseController();

	private AdRequestProperties adBannerProperties;
	private AdMarvelView.AdMarvelViewListener adBannerListener;
	private final AdRequestQueue adRequests = new AdRequestQueue(true);

	/**
	 * The banner view; a screen without a banner has none.
	 */
	protected AdMarvelView getAdMarvelView() {
		return null;
	}

	protected ViewGroup getAdBannerContainer() {
		return null;
	}

	/**
	 * The page master's banner properties, as the start sequence stored them.
	 */
	protected AdRequestProperties createAdBannerProperties() {
		return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
	}

	/**
	 * Told about new ad-sync values; none by default.
	 */
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger = new AdLoggerHelper(getClass());
		adMarvelFactory = new AdMarvelFactory();
		super.onCreate(savedInstanceState);
	}

	public String getMyName() {
		return getClass().getSimpleName();
	}

	/**
	 * Reads the banner properties and prepares the banner's listener. Without properties, or
	 * without site and partner ids, the banner container stays hidden.
	 */
	protected void initializeAdBanner() {
		adBannerProperties = createAdBannerProperties();
		if (adBannerProperties == null || TextUtils.isEmpty(adBannerProperties.getSiteId())
				|| TextUtils.isEmpty(adBannerProperties.getPartnerId())) {
			logger.i(getMyName() + ": no banner properties");
			adBannerProperties = null;
			if (getAdBannerContainer() != null) {
				getAdBannerContainer().setVisibility(View.GONE);
			}
			return;
		}
		adBannerListener = adMarvelFactory.createAdViewListener(null, null, getMyName());
		AdMetadataReceiver receiver = getAdMetadataReceiver();
		if (receiver != null) {
			adSyncController.registerAdMetadataReceiver(receiver, getMyName());
		}
	}

	/**
	 * Requests the banner after the delay (ms), then again every poll time (s) of the banner
	 * properties; a poll time of 0 or less requests it once.
	 */
	protected void startAdBannerTimer(long delay, final String tag) {
		stopAdBannerTimer();
		if (adBannerProperties == null || getAdMarvelView() == null) {
			return;
		}
		logger.i(getMyName() + ": start banner timer, from " + tag);
		TimerTask request = new TimerTask() {
			@Override
			public void run() {
				requestAdBanner(tag);
			}
		};
		adBannerTimer = new Timer("AdBannerTimer");
		long poll = adBannerProperties.getPollTime() * 1000L;
		if (poll > 0) {
			adBannerTimer.schedule(request, delay, poll);
		} else {
			adBannerTimer.schedule(request, delay);
		}
	}

	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	private void requestAdBanner(String tag) {
		Map<String, Object> params = MirabexAppUtils.createMapFromAdParameters(adBannerProperties.getAdParameters());
		adSyncController.updateTargetParameters(params, getMyName() + " banner");
		adMarvelFactory.setAdditionalParams(params);
		adMarvelRequestController.addRequest(new AdMarvelBannerRequest(getMyName() + ", from:" + tag, params,
				adBannerProperties.getPartnerId(), adBannerProperties.getSiteId(), this, adBannerListener,
				getAdMarvelView(), handlerWrapper));
	}

	/**
	 * Asks for an interstitial with the current master's interstitial ad data.
	 */
	@Override
	public void requestAdInterstitial(String adSync, String tag) {
		testingHelper.test(407, this, adSync, tag);
		AdInterstitialData data = interstitialController.prefs().loadAdInterstitialData();
		if (data == null || TextUtils.isEmpty(data.getSiteId()) || TextUtils.isEmpty(data.getPartnerId())) {
			logger.i(getMyName() + ": no interstitial data, " + tag);
			return;
		}
		Map<String, Object> params = data.mapParameters();
		adSyncController.updateTargetParameters(params, tag);
		interstitialController.createInterstitial(tag, this, params, data.getPartnerId(), data.getSiteId(),
				new AdStatusListener() {
					@Override
					public int onStatusChanged(int status, Object... args) {
						logger.i(getMyName() + ": interstitial " + Status.print(status));
						return status == 1 ? 101 : 100;
					}
				});
	}

	/**
	 * Runs the ad step now (on the handler) or, while paused, on the next resume.
	 */
	@Override
	public void addAdRequest(Runnable onExecute) {
		adRequests.add(handlerWrapper, onExecute);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		interstitialController.setCurrentActivity(this);
		adRequests.resume(handlerWrapper);
		interstitialController.resume(getApplicationContext());
		interstitialController.startPollIfNotRun();
		// Application event (category 0): the screen is back.
		uiManager.receiveAll(0, 301, null);
		resume();
	}

	/**
	 * The screen's part of onResume; the banner starts again.
	 */
	protected void resume() {
		startAdBannerTimer(0, getMyName() + " resume");
	}

	@Override
	protected void onPause() {
		adRequests.pause();
		stopAdBannerTimer();
		autoCloseController.stop();
		// Application event (category 0): the screen goes away.
		uiManager.receiveAll(0, 300, null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adRequests.clear();
		AdMetadataReceiver receiver = getAdMetadataReceiver();
		if (receiver != null && adBannerListener != null) {
			adSyncController.unregisterAdMetadataReceiver(receiver, getMyName());
		}
		super.onDestroy();
	}

	@Override
	public void onGoBackground() {
		super.onGoBackground();
		testingHelper.test(400, this);
		interstitialController.stopPollTimer();
	}

	@Override
	public void onGoForaground() {
		super.onGoForaground();
		testingHelper.test(401, this);
		interstitialController.startPollTimer(true, false);
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	public AudioServiceController getAudioServiceController() {
		return audioServiceController;
	}

	/**
	 * Closes the screen when no key or touch came for AUTO_CLOSE_DELAY.
	 */
	public class AutoCloseController {

		private final Runnable close = new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					logger.i(getMyName() + ": closed after " + AUTO_CLOSE_DELAY + " ms without use");
					finish();
				}
			}
		};
		private boolean started;

		public void startTimer() {
			started = true;
			handlerWrapper.getHandler().removeCallbacks(close);
			handlerWrapper.getHandler().postDelayed(close, AUTO_CLOSE_DELAY);
		}

		/**
		 * Starts the wait again, if the timer runs.
		 */
		public void reset() {
			if (started) {
				startTimer();
			}
		}

		public void stop() {
			started = false;
			if (handlerWrapper != null) {
				handlerWrapper.getHandler().removeCallbacks(close);
			}
		}
	}
}
