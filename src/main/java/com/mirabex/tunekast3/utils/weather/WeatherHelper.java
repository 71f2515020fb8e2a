/*
 * Fetches weather audio for the station. requestWeatherAudio takes the latest location and fills
 * it into the station profile's weather URL; when the fake-location testing feature is on, test
 * coordinates are used instead. It then loads the weather and, if the profile has a pre-roll URL,
 * the pre-roll audio, and hands both to onReady in a WeatherDataHolder. Each request takes a
 * number from requestCounter. Every callback compares that number with the counter's current value
 * and does nothing once a newer request or incrementRequestCounter has moved the counter on, so
 * only the latest request reports.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the weather audio for the device location from the station's weather audio URL (its "lat"
 * and "lon" parameters filled in), then the station's pre-roll audio. Only the newest request
 * answers; incrementRequestCounter drops the pending ones.
 */
@Singleton
public class WeatherHelper {

	/**
	 * What a weather request brings: the weather and the pre-roll audio (null when there is none).
	 */
	public static class WeatherDataHolder {
		public WeatherMaster weather;
		public PrerollAudio prerollAudio;
	}

	@Inject
	private LocationProvider locationProvider;
	@Inject
	private DataManager dataManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private PrerollAudioHelper prerollAudioHelper;
	@Inject
	private TestingHelper testingHelper;

	private final AtomicInteger requestCounter = new AtomicInteger();

	/**
	 * Cancels any request in flight: its number no longer matches the counter, so none of its
	 * callbacks report.
	 */
	public void incrementRequestCounter() {
		requestCounter.incrementAndGet();
	}

	public void requestWeatherAudio(Context context, final HandlerWrapper handler,
			final RunnableWithParams<Integer> onFailLocation, final Runnable onFailWeather,
			final RunnableWithParams<String> onServiceError, final RunnableWithParams<WeatherDataHolder> onReady) {
		// Taking the number here also makes every earlier request stale, before this one has done
		// anything.
		final int request = requestCounter.incrementAndGet();

		LocationPair location = locationProvider.getLastestLocationPair();
		if (location == null) {
			// Without a permission there is no location at all; with one, none is known yet.
			handler.postWithParam(onFailLocation, locationProvider.hasPermission() ? 1 : 0);
			return;
		}
		StationProfile profile = dataManager.getStationProfile();
		String url = profile != null ? profile.getWeatherAudioUrl() : null;
		// A missing profile and an empty URL both end here, posted through the handler like the
		// location failure above.
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(WeatherHelper.class, "No weather audio url");
			handler.post(onFailWeather);
			return;
		}
		if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
			url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
		} else {
			url = MirabexHttpUtils.replaceParameter(url, "lat", location.getLat());
			url = MirabexHttpUtils.replaceParameter(url, "lon", location.getLon());
		}
		// profile is not null here, since a null profile gives a null url and returns above.
		final String prerollUrl = profile.getPrerollAudioUrl();

		mirabexHttpUtils.getWratherMaster(url, handler, new DataCallback<WeatherMaster>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				// A timeout that arrives after a newer request began is dropped.
				if (request == requestCounter.get()) {
					onFailWeather.run();
				}
			}

			@Override
			public void onReady(WeatherMaster data) {
				if (request != requestCounter.get()) {
					return;
				}
				// The checks run in this order: no data is a weather failure, a non-empty error
				// message from the service goes to onServiceError, and anything else goes on to
				// the pre-roll step.
				if (data == null) {
					onFailWeather.run();
				} else if (!TextUtils.isEmpty(data.getErrorMessage())) {
					onServiceError.setParam(data.getErrorMessage());
					onServiceError.run();
				} else {
					final WeatherDataHolder holder = new WeatherDataHolder();
					holder.weather = data;
					if (TextUtils.isEmpty(prerollUrl)) {
						deliver(request, holder, onReady);
					} else {
						// Both callbacks deliver the weather. The first delivers the holder with
						// prerollAudio left null; the second stores the audio it is given and then
						// delivers.
						prerollAudioHelper.requestPrerollAudio(prerollUrl, handler, new Runnable() {
							@Override
							public void run() {
								deliver(request, holder, onReady);
							}
						}, new RunnableWithParams<PrerollAudio>() {
							@Override
							public void run() {
								holder.prerollAudio = getParam();
								deliver(request, holder, onReady);
							}
						});
					}
				}
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(WeatherHelper.class, "Fail to load weather", exception);
				if (request == requestCounter.get()) {
					onFailWeather.run();
				}
			}
		});
	}

	/**
	 * The counter is checked once more because the pre-roll step can finish after a newer request
	 * has started.
	 */
	private void deliver(int request, WeatherDataHolder holder, RunnableWithParams<WeatherDataHolder> onReady) {
		if (request == requestCounter.get()) {
			onReady.setParam(holder);
			onReady.run();
		}
	}
}
