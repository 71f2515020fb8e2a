package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.UUID;

/**
 * Stand-in for the Google advertising id service, which this build does not have: there is no
 * advertising id, so requests carry the app's own generated id, kept in the preferences.
 */
@Singleton
public class AdIdProviderHelper {

	private final Context context;
	private volatile String adId;

	@Inject
	public AdIdProviderHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public void requestUpdate() {
		LogFactory.get().i(AdIdProviderHelper.class, "Advertising id: no provider, generated id is used");
	}

	/**
	 * Runs onComplete on the handler once the update is done.
	 */
	public void requestUpdate(Runnable onComplete, HandlerWrapper handler) {
		requestUpdate();
		handler.post(onComplete);
	}

	/**
	 * The advertising id, or null when none is known.
	 */
	public String getAdId() {
		return adId;
	}

	/**
	 * The id generated once for this installation and kept under the key.
	 */
	public synchronized String getGeneratedId(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String id = preferences.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(key, id).commit();
		}
		return id;
	}
}
