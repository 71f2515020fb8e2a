package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

/**
 * Hands the vertical UI its layout inflater and UI calculations. BlockFactory is the one built for
 * the main screen; VerticalUiController and the older ListView blocks get theirs injected.
 */
public class VerticalViewFactory {
    @Inject
    private UiCalculations uiCalculations;

    private LayoutInflater inflater;

    @Inject
    public VerticalViewFactory(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }
}
