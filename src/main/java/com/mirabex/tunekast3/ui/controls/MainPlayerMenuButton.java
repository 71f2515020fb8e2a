package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * Menu button of the main screen players: opens the main menu, or closes it when it is open.
 */
public class MainPlayerMenuButton extends LayoutButtonControl {

    public MainPlayerMenuButton(UiController player, int id) {
        super(player, id, R.id.player_menu_layout, R.id.player_menu_image_view);
    }

    @Override
    protected void onButtonClick() {
        // The menu is created after the player, so it is looked up at click time.
        MenuController menu = (MenuController) player.getUiManager().getPlayer(70);
        if (menu != null) {
            menu.openCloseMenu();
        }
    }

    @Override
    public String getName() {
        return "Menu button";
    }
}
