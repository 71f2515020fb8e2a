package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

/**
 * The sizes of one view (or one value group), keyed by a resource id. cahceCaculation computes and
 * keeps the values when the calculation is added; setupView applies them to a view. This base
 * keeps nothing: get() computes on every call.
 */
public class UiCalculation {

	private final int resourceId;

	public UiCalculation(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void cahceCaculation(UiCalculations helper) {
	}

	public int get(CalculationTypes type, UiCalculations grid) {
		return calculate(type, grid);
	}

	/**
	 * The value of a type that is not kept; none by default.
	 */
	protected int calculate(CalculationTypes type, UiCalculations grid) {
		return UiCalculations.DEFAULT_SIZE;
	}

	/**
	 * The kept value of the type, or -1.
	 */
	public int getCached(CalculationTypes type) {
		return UiCalculations.DEFAULT_SIZE;
	}

	protected void put(CalculationTypes type, float value) {
	}

	public void setupView(View view, UiCalculations helper) {
	}

	public void setupViewWithParams(View view, UiCalculations helper, Object... params) {
		setupView(view, helper);
	}
}
