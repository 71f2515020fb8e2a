package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

/**
 * One dimension resource scaled to the screen along one axis: Width scales with the screen width,
 * any other type with the screen height. setupView applies it as the view's width or height.
 */
public class OneDirectionCalculation extends TypedUiCalculation {

	private final int dimenId;
	private final CalculationTypes type;

	public OneDirectionCalculation(int resourceId, int dimenId, CalculationTypes type) {
		super(resourceId);
		this.dimenId = dimenId;
		this.type = type;
	}

	@Override
	public void cahceCaculation(UiCalculations helper) {
		if (type == CalculationTypes.Width) {
			put(type, helper.scaledWidthDimen(dimenId));
		} else {
			put(type, helper.scaledHeightDimen(dimenId));
		}
	}

	@Override
	public void setupView(View view, UiCalculations helper) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (type == CalculationTypes.Width) {
			lp.width = getCached(type);
		} else if (type == CalculationTypes.Height) {
			lp.height = getCached(type);
		}
	}
}
