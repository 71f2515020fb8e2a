/*
 * Keeps a width and height read from two dimension resources, fits them together with
 * UiCalculations.fitSize, and sets them as a view's layout size.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.vector.Vector2f;

/**
 * A width and height pair of dimension resources fitted to the screen with their aspect kept.
 */
public class SimpleScaledCalculation extends TypedUiCalculation {

	private final int heightDimenId;
	private final int widthDimenId;

	public SimpleScaledCalculation(int resourceId, int heightDimenId, int widthDimenId, UiCalculations helper) {
		super(resourceId);
		this.heightDimenId = heightDimenId;
		this.widthDimenId = widthDimenId;
	}

	@Override
	public void cahceCaculation(UiCalculations helper) {
		Vector2f size = new Vector2f();
		// fitSize takes the width first, while the constructor takes the height id first.
		helper.fitSize(helper.dimen(widthDimenId), helper.dimen(heightDimenId), size);
		put(CalculationTypes.Width, size.x);
		put(CalculationTypes.Height, size.y);
	}

	@Override
	public void setupView(View view, UiCalculations helper) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Reads the values that cahceCaculation keeps, so cahceCaculation must have run first.
		lp.width = getCached(CalculationTypes.Width);
		lp.height = getCached(CalculationTypes.Height);
	}
}
