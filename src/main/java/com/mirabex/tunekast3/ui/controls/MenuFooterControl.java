/*
 * Fills the menu's footer layout with one ImageView per menu item found by base position, counting
 * 1, 2, 3 and stopping at the first position without an item. Each button carries a
 * MenuDownloadImageHelper as its tag and uses the menu's item click listener. Its icon comes from
 * the menu's shared MenuImagesDownloader cache; on a miss the default image is cached under the
 * item name and a download is queued, which later swaps the icon in if the helper still matches.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Icon buttons under the menu list for the menu items that have a base menu position ("1", "2",
 * ... in order, up to the first position no item has); the items list leaves those out. A tap sends
 * the item like a list row. Without such items the footer is hidden.
 */
public class MenuFooterControl extends UiControl {

	private LinearLayout footer;

	public MenuFooterControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View menuView) {
		super.setupView(uiCalculations, menuView);
		footer = (LinearLayout) menuView.findViewById(R.id.menu_footer);
		uiCalculations.setup(R.id.menu_footer, footer);
		// Clearing first keeps a repeated setupView from adding a second set of buttons.
		footer.removeAllViews();

		MenuController menu = (MenuController) player;
		MenuImagesDownloader downloader = menu.getImagesDownloader();
		// A gap ends the loop: items at positions 1, 2 and 4 give two buttons, and the item at 4
		// gets none.
		for (int position = 1; ; position++) {
			MenuItem item = menu.getMenuItemWithPosition(String.valueOf(position));
			if (item == null) {
				break;
			}
			ImageView button = new ImageView(footer.getContext());
			button.setContentDescription(item.getName());
			footer.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			uiCalculations.setup(R.id.ui_menu_footer_button, button);

			MenuDownloadImageHelper helper = new MenuDownloadImageHelper();
			helper.item = item;
			helper.image = button;
			// A fresh counter value marks this bind; the download callback sets the image only
			// when the helper still has this version and item.
			helper.version = downloader.getNextCounter();
			button.setTag(helper);
			button.setOnClickListener(menu.getOnMenuItemClickListener());

			Drawable drawable = downloader.getByName(item.getName());
			if (drawable == null) {
				drawable = downloader.getDefaultDrawable();
				// Caching the default under the name means a second button with the same name
				// finds a drawable and does not queue a second download.
				downloader.putDrawable(item.getName(), drawable);
				downloader.addRequest(helper, item, helper.version);
			}
			button.setImageDrawable(drawable);
		}
		// With no items at position 1 the footer is GONE and takes no space.
		footer.setVisibility(footer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getName() {
		return "Menu Footer";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("footer", footer);
		return views;
	}
}
