package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.google.inject.Singleton;

/**
 * The audio played before the alarm sound: the station's alarm intro.
 */
@Singleton
public class AlarmIntroHelper {

	/**
	 * Told when the alarm intro has played or could not play.
	 */
	public interface AlarmIntroListener {
		void onError();

		void onComplete();
	}

	/**
	 * The alarm intro URL the start sequence stored, or "".
	 */
	public String getAlarmIntroUrl(Context context) {
		return StationLoaderHelper.getAlarmIntroUrl(context);
	}
}
