package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the OneSignal push service. The station's "oneSignalTags" setting lists the push
 * tags as "key:Title" pairs separated by commas; the user's choices are kept in the preferences,
 * and sending them goes to the log.
 */
@Singleton
public class OneSignalHelper {

	private static final String PREFIX = "OneSignalTag_";

	private final Context context;
	@Inject
	private Config config;

	private ArrayList<AbstractMap.SimpleEntry<String, Boolean>> tags;
	private final HashMap<String, String> titles = new HashMap<String, String>();

	@Inject
	public OneSignalHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The tags with the user's choices, or null when the station configures none.
	 */
	public synchronized ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags() {
		if (tags == null) {
			String setting = config.getProperty("oneSignalTags");
			if (TextUtils.isEmpty(setting)) {
				return null;
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			tags = new ArrayList<AbstractMap.SimpleEntry<String, Boolean>>();
			for (String pair : setting.split(",")) {
				String[] parts = pair.trim().split(":", 2);
				String key = parts[0].trim();
				if (key.length() > 0) {
					titles.put(key, parts.length > 1 ? parts[1].trim() : key);
					tags.add(new AbstractMap.SimpleEntry<String, Boolean>(key, preferences.getBoolean(PREFIX + key, true)));
				}
			}
		}
		return tags;
	}

	public synchronized String getTitle(String key) {
		String title = titles.get(key);
		return title != null ? title : key;
	}

	public synchronized void sendTags() {
		if (tags == null) {
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		StringBuilder sent = new StringBuilder();
		for (AbstractMap.SimpleEntry<String, Boolean> tag : tags) {
			editor.putBoolean(PREFIX + tag.getKey(), tag.getValue());
			sent.append(tag.getKey()).append('=').append(tag.getValue() ? 1 : 0).append(' ');
		}
		editor.commit();
		LogFactory.get().i(OneSignalHelper.class, "OneSignal: send tags " + sent);
	}
}
