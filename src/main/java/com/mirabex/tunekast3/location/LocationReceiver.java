package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Gets the answer of LocationProvider.requestLocation; both are null when no location came.
 */
public interface LocationReceiver {

	void gotLocation(Location location, LocationPair pair);
}
