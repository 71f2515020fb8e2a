package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Menu button of the main screen players: opens the main menu, or closes it when it is open.
 */
public class MainPlayerMenuButton extends UiControl {

    private RelativeLayout layout;
    private View button;

    public MainPlayerMenuButton(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parentView) {
        super.setupView(uiCalculations, parentView);
        layout = (RelativeLayout) parentView.findViewById(R.id.player_menu_layout);
        button = parentView.findViewById(R.id.player_menu_image_view);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is created after the player, so it is looked up at click time.
                MenuController menu = (MenuController) player.getUiManager().getPlayer(70);
                if (menu != null) {
                    menu.openCloseMenu();
                }
            }
        };
        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);

        uiCalculations.setup(R.id.ui_main_player_button_size, button);
    }

    @Override
    public String getName() {
        return "Menu button";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }
}
