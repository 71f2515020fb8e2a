package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

/**
 * The main screen's ad banner while car mode covers it: the banner stops when car mode opens, and
 * the car-mode-closed broadcast brings it back when car mode closes.
 */
public class CarModeAdPannelControl extends UiControl {

	private MainActivity mainActivity;

	public CarModeAdPannelControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		mainActivity = (MainActivity) parentView.getContext();
		mainActivity.setCarModeShown(true);
		mainActivity.cancelAdBannerTimer();
	}

	@Override
	public void finalize() {
		super.finalize();
		// Sent once per opening, also when the garbage collector finalizes this control later.
		MainActivity activity = mainActivity;
		mainActivity = null;
		if (activity != null) {
			Intent intent = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
			intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	@Override
	public String getName() {
		return "Car mode ad panel";
	}
}
