package com.mirabex.tunekast3.utils;

import android.view.View;

/**
 * Something that holds views by id, for UiCalculations.setup. A class rather than an interface:
 * findViewById's result (some View type) then never matches it, so setup(int, View) is chosen.
 */
public abstract class ViewContainer {

	public abstract View getView(int id);
}
