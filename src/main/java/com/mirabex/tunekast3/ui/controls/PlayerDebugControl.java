package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Map;

/**
 * Debug aid: logs each control of its player with the views it uses, once the player is built up
 * to this control. It shows nothing.
 */
public class PlayerDebugControl extends UiControl {

	public PlayerDebugControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		for (UiControl control : player.getControls().values()) {
			StringBuilder views = new StringBuilder();
			for (Map.Entry<String, View> entry : control.listUsedViews().entrySet()) {
				views.append(' ').append(entry.getKey()).append(entry.getValue() != null ? "" : "(missing)");
			}
			LogFactory.get().i(PlayerDebugControl.class, player.getClass().getSimpleName() + " control " + control.getId()
					+ " " + control.getName() + ":" + views);
		}
	}

	@Override
	public String getName() {
		return "Debug control";
	}
}
