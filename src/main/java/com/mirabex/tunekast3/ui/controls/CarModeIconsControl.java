/*
 * Finds the three gesture hint icons in the car mode view and hands each to UiCalculations under
 * its own resource id, which places and sizes it for the screen. The icons get no listeners here;
 * listUsedViews reports them under the keys play, volume and weather.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The hint icons of car mode's gestures (tap: play/pause, drag: volume, double tap: weather),
 * placed and sized for the screen.
 */
public class CarModeIconsControl extends UiControl {

	private View playIcon;
	private View volumeIcon;
	private View weatherIcon;

	public CarModeIconsControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		// Each icon is searched for anywhere under parentView, so a missing id gives null, and
		// that null reaches uiCalculations.setup below.
		playIcon = parentView.findViewById(R.id.car_mode_background_play);
		volumeIcon = parentView.findViewById(R.id.car_mode_background_volume);
		weatherIcon = parentView.findViewById(R.id.car_mode_background_weather);

		uiCalculations.setup(R.id.car_mode_background_play, playIcon);
		uiCalculations.setup(R.id.car_mode_background_volume, volumeIcon);
		uiCalculations.setup(R.id.car_mode_background_weather, weatherIcon);
	}

	@Override
	public String getName() {
		return "Car mode icons";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		// A new map on each call, so callers can change it without touching the control.
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("play", playIcon);
		views.put("volume", volumeIcon);
		views.put("weather", weatherIcon);
		return views;
	}
}
