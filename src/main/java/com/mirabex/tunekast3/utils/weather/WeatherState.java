package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * The position in a weather audio sequence: the pre-roll audio (when there is one) and then the
 * audio of each weather item, in order.
 */
public class WeatherState {

	/**
	 * next(STEP_START) goes back to before the first part.
	 */
	public static final int STEP_START = 0;

	/**
	 * next(STEP_NEXT) moves to the next part.
	 */
	public static final int STEP_NEXT = 1;

	/**
	 * next(STEP_SKIP) passes over the current part without moving; it says whether a part follows.
	 */
	public static final int STEP_SKIP = 4;

	public PrerollAudio prerollAudio;

	/**
	 * True once the sequence has no part left.
	 */
	public boolean finished;

	private WeatherMaster weather;
	private int index = -1;

	public void reset() {
		weather = null;
		prerollAudio = null;
		index = -1;
		finished = false;
	}

	public void setWeather(WeatherMaster weather) {
		this.weather = weather;
	}

	private List<String> parts() {
		List<String> parts = new ArrayList<String>();
		if (prerollAudio != null) {
			parts.add(prerollAudio.getAudioUrl());
		}
		if (weather != null && weather.getItems() != null) {
			for (WeatherItem item : weather.getItems()) {
				parts.add(item.getAudioUrl());
			}
		}
		return parts;
	}

	/**
	 * Applies the step; returns true while the sequence goes on.
	 */
	public boolean next(int step) {
		int count = parts().size();
		switch (step) {
			case STEP_START:
				index = -1;
				finished = count == 0;
				return !finished;
			case STEP_SKIP:
				return index + 1 < count;
			default:
				index++;
				if (index >= count) {
					finished = true;
				}
				return !finished;
		}
	}

	/**
	 * The audio URL of the current part, or null before the first part and after the last.
	 */
	public String currentUrl() {
		List<String> parts = parts();
		if (index < 0 || index >= parts.size()) {
			return null;
		}
		return parts.get(index);
	}
}
