/*
 * Base of player buttons built from two views, a RelativeLayout and the image inside it, whose ids
 * the subclass passes to the constructor. setupView finds both under parentView, gives them one
 * shared listener that calls the subclass's onButtonClick, makes the layout visible and sizes the
 * image with the common player button size. Subclasses must call super.setupView before using
 * layout or button.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * A player button shown in its own layout: a tap on the image or on the layout around it does the
 * button's action.
 */
public abstract class LayoutButtonControl extends UiControl {

    private final int layoutViewId;
    private final int buttonViewId;

    /**
     * Protected so subclasses can size or restyle them after super.setupView.
     */
    protected RelativeLayout layout;
    protected View button;

    protected LayoutButtonControl(UiController player, int id, int layoutViewId, int buttonViewId) {
        super(player, id);
        this.layoutViewId = layoutViewId;
        this.buttonViewId = buttonViewId;
    }

    protected abstract void onButtonClick();

    @Override
    public void setupView(UiCalculations uiCalculations, View parentView) {
        super.setupView(uiCalculations, parentView);
        // The cast requires the layout id to name a RelativeLayout in the inflated view.
        layout = (RelativeLayout) parentView.findViewById(layoutViewId);
        button = parentView.findViewById(buttonViewId);

        // One listener instance serves both views, so a tap anywhere on the button calls
        // onButtonClick once.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        };
        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);

        // Every subclass's image gets the same button size; a subclass that needs more sizing adds
        // it after this call.
        uiCalculations.setup(R.id.ui_main_player_button_size, button);
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }
}
