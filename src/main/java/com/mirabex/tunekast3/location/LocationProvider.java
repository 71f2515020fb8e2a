/*
 * Keeps the newest device location for the app. initialize stores the LocationManager, then
 * restart registers this object with every enabled provider except the passive one. Each fix,
 * whether from onLocationChanged, a provider's last known location or a one-off request, goes
 * through update, which keeps only the newest by time. getLastLocation with an activity first
 * settles the permission and then answers with a RequestResult. requestLocation asks every enabled
 * provider for one fix and answers once, with the first fix or at the timeout. Listener callbacks
 * and handler posts both run on the main looper.
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.SimpleManagedObject;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Singleton;

import java.util.Locale;

/**
 * The device location through Android's LocationManager, slot 9 of the ObjectManager. It keeps
 * the newest known location, updated by the network and GPS providers while started.
 */
@Singleton
public class LocationProvider extends SimpleManagedObject implements LocationListener {

	/**
	 * Updates come at most this often.
	 */
	public static final long UPDATE_INTERVAL = 60000;

	/**
	 * A single location request gives up after this time.
	 */
	public static final long REQUEST_TIMEOUT = 30000;

	/**
	 * The answer of getLastLocation: result 0 when the location may be used (location is the
	 * newest known one, possibly null), 1 or 2 when the permission was refused, 3 when location
	 * services are off.
	 */
	public static class RequestResult {
		public int result;
		public Location location;

		public RequestResult(int result, Location location) {
			this.result = result;
			this.location = location;
		}
	}

	/**
	 * Null until initialize; hasPermission is false without it, so restart, getLastLocation and
	 * requestLocation do nothing before initialize.
	 */
	private Context appContext;
	private LocationManager locationManager;
	/**
	 * Posts to the main thread, the same looper that listener callbacks are requested on, so the
	 * permission answer and the timeout never run at the same time as a location callback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so a reader on another thread sees the newest fix that update stored.
	 */
	private volatile Location lastLocation;
	/**
	 * Set only after restart has registered without a SecurityException; stopUpdate calls
	 * removeUpdates only while it is true.
	 */
	private boolean updating;

	@Override
	public void initialize(Context context, int initContext) {
		// The application context is kept rather than the one passed in.
		appContext = context.getApplicationContext();
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		// restart below depends on locationManager and appContext set above.
		super.initialize(context, initContext);
		restart();
	}

	@Override
	public void dispose() {
		// The listener is unregistered before the object is marked as not initialized.
		stopUpdate();
		super.dispose();
	}

	@Override
	public int getName() {
		return 9;
	}

	public boolean hasPermission() {
		// Either fine or coarse permission is enough.
		return appContext != null
				&& (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * True when a location provider is on.
	 */
	public boolean canGetLocation() {
		if (locationManager == null) {
			return false;
		}
		// Only GPS and network count; a device with only the passive provider gives false.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Asks for the location permission (title and message explain it), then answers with the
	 * newest known location. With checkServices, location services that are off give result 3.
	 */
	public void getLastLocation(Activity activity, String title, String message, final boolean checkServices,
			final RunnableWithParams<RequestResult> onResult) {
		RunnableWithParams<Integer> afterPermission = new RunnableWithParams<Integer>() {
			@Override
			public void run() {
				// 0 means granted; any other value is passed on unchanged as the result.
				int permission = getParam();
				if (permission != 0) {
					LogFactory.get().w(LocationProvider.class, "Location permission refused (" + permission + ")");
					onResult.setParam(new RequestResult(permission, null));
				} else if (checkServices && !canGetLocation()) {
					LogFactory.get().w(LocationProvider.class, "Location services are off");
					onResult.setParam(new RequestResult(3, null));
				} else {
					// A permission granted just now has not started updates yet, so they are
					// restarted before the cached location is read.
					restart();
					onResult.setParam(new RequestResult(0, getLastLocation()));
				}
				onResult.run();
			}
		};
		// A BaseActivity can prompt for fine location; any other activity gets only a check of the
		// current grant (0 or 1), posted so onResult still runs later on the main thread.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).permission(0, Manifest.permission.ACCESS_FINE_LOCATION, title, message, afterPermission);
		} else {
			afterPermission.setParam(hasPermission() ? 0 : 1);
			handler.post(afterPermission);
		}
	}

	/**
	 * The newest known location, or null.
	 */
	public Location getLastLocation() {
		// Seeds the cache only when nothing is known yet. Example: network last known at time
		// 1000, then GPS at 900; update keeps the network fix.
		if (lastLocation == null && locationManager != null && hasPermission()) {
			try {
				for (String provider : locationManager.getProviders(true)) {
					update(locationManager.getLastKnownLocation(provider));
				}
			} catch (SecurityException e) {
				LogFactory.get().e(LocationProvider.class, "Fail to read last location", e);
			}
		}
		return lastLocation;
	}

	public LocationPair getLastestLocationPair() {
		Location location = getLastLocation();
		if (location == null) {
			return null;
		}
		// Locale.US keeps a dot as the decimal separator; %f gives six decimals, so -0.5 becomes
		// "-0.500000".
		return new LocationPair(String.format(Locale.US, "%f", location.getLatitude()),
				String.format(Locale.US, "%f", location.getLongitude()));
	}

	/**
	 * Answers with the next location update, or with the known location (null when none) after
	 * REQUEST_TIMEOUT.
	 */
	public void requestLocation(final LocationReceiver receiver) {
		// Without a manager or permission the receiver is called at once, on the caller's thread.
		if (locationManager == null || !hasPermission()) {
			receiver.gotLocation(null, null);
			return;
		}
		// A one-element array lets the listener and the timeout share the flag; both run on the
		// main looper, so no lock is needed.
		final boolean[] answered = new boolean[1];
		final LocationListener single = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				update(location);
				answer(this);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			// The first fix or the timeout answers; later calls are ignored. removeUpdates drops
			// the single requests still pending on the other providers.
			private void answer(LocationListener listener) {
				if (!answered[0]) {
					answered[0] = true;
					locationManager.removeUpdates(listener);
					// The stored newest fix is reported, which can be an earlier fix when the new
					// one is older by time.
					Location location = getLastLocation();
					receiver.gotLocation(location, getLastestLocationPair());
				}
			}
		};
		try {
			// One request per enabled provider, the passive one included; the first to arrive
			// wins.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestSingleUpdate(provider, single, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			LogFactory.get().e(LocationProvider.class, "Fail to request location", e);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!answered[0]) {
					// update ignores the null, so the answer is the stored location, or null when
					// none is known.
					single.onLocationChanged((Location) null);
				}
			}
		}, REQUEST_TIMEOUT);
	}

	/**
	 * Starts the location updates again (after stopUpdate or a new permission).
	 */
	public void restart() {
		if (locationManager == null || !hasPermission()) {
			return;
		}
		// Clears the earlier registration before registering again.
		stopUpdate();
		try {
			for (String provider : locationManager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					// A minimum distance of 0 means updates are limited only by time, not by
					// distance.
					locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
				}
			}
			updating = true;
		} catch (SecurityException e) {
			LogFactory.get().e(LocationProvider.class, "Fail to start location updates", e);
		}
	}

	public void stopUpdate() {
		if (updating && locationManager != null) {
			locationManager.removeUpdates(this);
			updating = false;
		}
	}

	private void update(Location location) {
		// Null is ignored and an equal time replaces: a fix at time 500 replaces a stored fix at
		// 500, but not one at 600.
		if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
			lastLocation = location;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		update(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
