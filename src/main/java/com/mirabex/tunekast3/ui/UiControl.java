package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * One part of a player (button, text, seek bar...). The controller creates it with its id, calls
 * initialize and setupView, stores it in its controls under getId and sends it the messages of the
 * actions it was registered for, on the controller's handler.
 */
public abstract class UiControl {

	protected UiController player;
	private int id;

	public UiControl(UiController player, int id) {
		this.player = player;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void initialize() {
	}

	public void setupView(UiCalculations uiCalculations, View parentView) {
	}

	public void onMessage(int category, int action, Bundle bundle) {
	}

	/**
	 * Called by the controller when it is torn down or reused; a control stops its timers here.
	 */
	@Override
	public void finalize() {
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * The views this control uses, by a readable name, for the debug control.
	 */
	public HashMap<String, View> listUsedViews() {
		return new HashMap<String, View>();
	}
}
