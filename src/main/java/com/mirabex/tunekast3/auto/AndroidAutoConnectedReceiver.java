/*
 * Keeps a static flag that other code reads to learn whether the car media connection is up. Each
 * media status broadcast sets the flag true only when its connection extra equals media_connected,
 * and false for any other or missing value.
 */
package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;

/**
 * Tracks whether Android Auto is connected, from the car's media status broadcast.
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver {
	public static final String ACTION_MEDIA_STATUS = "com.google.android.gms.car.media.STATUS";
	public static final String MEDIA_CONNECTION_STATUS = "media_connection_status";
	public static final String MEDIA_CONNECTED = "media_connected";

	/**
	 * It is volatile so readers on other threads see the latest broadcast's value; it is false
	 * until the first broadcast arrives.
	 */
	public static volatile boolean isConnectedToCar = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_MEDIA_STATUS.equals(intent.getAction())) {
			isConnectedToCar = MEDIA_CONNECTED.equals(intent.getStringExtra(MEDIA_CONNECTION_STATUS));
			LogFactory.get().i(AndroidAutoConnectedReceiver.class, "Connected to car: " + isConnectedToCar);
		}
	}
}
