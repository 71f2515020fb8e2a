package com.mirabex.tunekast3.utils.weather;

/**
 * Told how a weather audio request and its playback go. possibleCause of a location failure is 0
 * when the location permission is refused and 1 when no location is known.
 */
public interface WeatherAudioListener {

	void onFailReceiveLocation(int possibleCause);

	void onFailReceiveWeather();

	void onAudioStopped();

	void onErrorFromService(String message);

	/**
	 * Gets what played before the weather, to be restored when the weather ends.
	 */
	void setStoredAudioServiceState(Object storedData);
}
