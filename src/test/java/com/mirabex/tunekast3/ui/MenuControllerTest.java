/*
 * Builds MainActivity through UiTestHost, with a NavigationControl of five items, and creates the
 * radio player and the main menu through UiManager. The screen's private fields are set by
 * reflection as its onCreate would set them. The test opens the menu with the player's menu button
 * and checks which items the list and the footer show. It then clicks one of each and collects the
 * ACTION_MENU_ITEM_CLICKED broadcasts, while MenuBroadcastReceiver acts on Share.
 */
package com.mirabex.tunekast3.ui;

import static com.mirabex.tunekast3.ui.UiTestHost.idle;
import static com.mirabex.tunekast3.ui.UiTestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's menu button opens the menu, which lists the station's items (footer items by their
 * base position) and sends the one tapped to the main screen's menu receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {

	private static MenuItem item(String name, String appRefName, String viewType, String basePosition) {
		MenuItem item = new MenuItem();
		item.setName(name);
		item.setAppRefName(appRefName);
		item.setViewType(viewType);
		item.setBaseMenuPosition(basePosition);
		item.setNextScreenUrl("http://127.0.0.1/" + name);
		return item;
	}

	/**
	 * getDeclaredField looks only at the target's own class, not its superclasses, and throws
	 * NoSuchFieldException for an unknown name.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void menuOpensListsTheStationItemsAndSendsTheClick() throws Exception {
		UiTestHost host = new UiTestHost();
		host.injector.getInstance(DataManager.class).setStationProfile(new StationProfile());
		NavigationControl navigation = new NavigationControl();
		// Playlist and Blog have an empty base position, Unknown has the app ref "nothing", Share
		// has base position "1", and the ad entry has null app ref and view type.
		navigation.setMenuItems(new ArrayList<MenuItem>(Arrays.asList(
				item("Playlist", "playlist", "list11", ""),
				item("Unknown", "nothing", "list11", ""),
				item("Blog", "website", "web", ""),
				item("Share", "share", "list11", "1"),
				item("ad", null, null, ""))));
		MainActivity activity = host.screen(MainActivity.class, R.layout.main_screen);
		// Collects every menu-click broadcast in the order it arrives.
		final List<Intent> sent = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(MenuController.ACTION_MENU_ITEM_CLICKED));
		UiManager uiManager = host.uiManager();
		// The radio player is created first, because its menu button is what opens the menu.
		uiManager.createRadioPlayer(activity, activity.getHandlerWrapper(), null);
		MenuController menu = uiManager.createMainMenu(activity, activity.getHandlerWrapper(), navigation);
		// The main screen keeps its menu and handles the clicks, as its onCreate sets up.
		set(activity, "menuController", menu);
		set(activity, "stationProfile", new StationProfile());
		// The screen's own receiver listens as well, so each click broadcast is both recorded and
		// acted on.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new MenuBroadcastReceiver(activity, null, null, null),
				new IntentFilter(MenuController.ACTION_MENU_ITEM_CLICKED));
		assertFalse(shown(activity, R.id.main_menu));

		activity.findViewById(R.id.player_menu_image_view).performClick();
		// Right after the click the menu is only opening; idling the main looper for one second
		// lets it finish opening.
		assertTrue(menu.isOpenOrOpening());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(menu.isOpen());
		assertTrue(shown(activity, R.id.main_menu));

		ListView list = (ListView) activity.findViewById(R.id.menu_items_list);
		ListAdapter items = list.getAdapter();
		// Only Playlist and Blog are listed: Share is placed in the footer by its base position
		// "1", and Unknown and the ad entry do not appear.
		assertEquals(2, items.getCount());
		assertEquals("Playlist", ((MenuItem) items.getItem(0)).getName());
		assertEquals("Blog", ((MenuItem) items.getItem(1)).getName());
		LinearLayout footer = (LinearLayout) activity.findViewById(R.id.menu_footer);
		// The footer's single child is the Share item.
		assertEquals(1, footer.getChildCount());

		// getView builds the row for position 1, Blog, and the footer's only child is Share, so
		// two clicks are sent.
		items.getView(1, null, list).performClick();
		footer.getChildAt(0).performClick();
		// Idling delivers the local broadcasts queued by both clicks.
		idle();
		assertEquals(2, sent.size());
		assertEquals("Blog", sent.get(0).getStringExtra(MenuController.EXTRAS_MENU_ITEM));
		// Besides the name, the broadcast carries the item's view type and next screen URL as the
		// extras "view_type" and "nxt_scrn_url".
		assertEquals("web", sent.get(0).getStringExtra("view_type"));
		assertEquals("http://127.0.0.1/Blog", sent.get(0).getStringExtra("nxt_scrn_url"));
		assertEquals("Share", sent.get(1).getStringExtra(MenuController.EXTRAS_MENU_ITEM));
		// Share closes the menu and opens the share overlay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(menu.isOpenOrOpening());
		// The share overlay is added as the one child of the share layout.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_share_layout)).getChildCount());
	}
}
