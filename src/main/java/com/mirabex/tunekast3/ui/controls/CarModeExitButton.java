package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Exit button of car mode: leaves car mode on the main screen.
 */
public class CarModeExitButton extends UiControl {

	private View button;

	public CarModeExitButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		button = parentView.findViewById(R.id.car_mode_exit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The car mode view is inflated with the main screen as its context.
				((MainActivity) v.getContext()).hideCarMode();
			}
		});
		uiCalculations.setup(R.id.car_mode_exit, button);
	}

	@Override
	public String getName() {
		return "Car mode exit";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("button", button);
		return views;
	}
}
