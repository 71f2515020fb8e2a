/*
 * Drives a slide-out side menu by shifting the main content left by the menu's width, either
 * through a drag (updateSwipe, then completeSwipe) or through openMenu and closeMenu. The state
 * field moves through CLOSE, OPENING, OPEN and CLOSING. Animations only move what is drawn; their
 * end listeners then commit the final margins through setAsOpen or setAsClose. setView and
 * setupView must run before anything else. Tapping an item closes the menu and sends a local
 * broadcast describing that item.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.controls.MenuFooterControl;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.utils.animation.EmptyAnimationAdapter;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.Calendar;

@SuppressWarnings ( "UnusedDeclaration" )
public class MenuController extends UiController {
	// Action and extra keys of the broadcast that sendClick emits; receivers must match these
	// exact strings.
	public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.KZENFM.menuItemClicked";

	public static final String EXTRAS_MENU_ITEM = "com.mirabex.KZENFM.menuItemExtras";

	public static final String EXTRA_ANALYTIC_EVENT = "com.mirabex.KZENFM.EXTRA_ANALYTIC_EVENT";

	public static final String EXTRA_APP_REF_NAME = "com.mirabex.KZENFM.EXTRA_APP_REF_NAME";

	public static final String EXTRA_USE_NAME = "com.mirabex.KZENFM.USE_NAME";

	// In milliseconds; checkAutoCloseTimer reports expiry once 10 seconds have passed.
	public static final long AUTO_CLOSE_DELAY = 10000;

	// Holds a MenuState code. Only openMenu and closeMenu set OPENING and CLOSING; after a drag,
	// completeSwipe leaves state unchanged until a listener runs setAsOpen or setAsClose.
	private int state = MenuState.CLOSE;

	private View mainRoot;

	private View menuView;

	// This is the content that slides. Its left margin holds the menu position, from 0 when closed
	// to minus the menu width when open.
	private View vertialUiAndPlayerView;

	// Overlay shown only while the menu is fully open; clicking it closes the menu.
	private View verticalUiAniScrollView;

	private MenuImagesDownloader imagesDownloader;

	private Activity activity;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private DataManager dataManager;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private TestingHelper testingHelper;

	private NavigationControl navigationControl;

	public void setActivity (Activity activity) {
		this.activity = activity;
	}

	// Ends the slide back to rest and commits the closed layout.
	private EmptyAnimationAdapter showAnimationListeer = new EmptyAnimationAdapter () {
		@Override
		public void onAnimationEnd (Animation animation) {
			setAsClose ();
		}
	};

	// Ends the slide to the left and commits the open layout.
	private EmptyAnimationAdapter hideAnimationListeer = new EmptyAnimationAdapter () {
		@Override
		public void onAnimationEnd (Animation animation) {
			setAsOpen ();
		}
	};

	@Override
	public void setView (View view) {
		mainRoot = view;
	}

	@Override
	public View getView () {
		return mainRoot;
	}

	// setView must already have set mainRoot, and setActivity must have set activity for the
	// back-press registration. The uiCalculations.setup calls must precede every later get of the
	// menu width.
	@Override
	public void setupView () {
		super.setupView ();
		menuView = mainRoot.findViewById (R.id.main_menu);
		vertialUiAndPlayerView = mainRoot.findViewById (R.id.mainLayout);

		uiCalculations.setup (R.id.main_menu, menuView);

		verticalUiAniScrollView = mainRoot.findViewById (R.id.vertical_anti_scroll);
		uiCalculations.setup (R.id.vertical_anti_scroll, verticalUiAniScrollView);
		verticalUiAniScrollView.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				closeMenu ();
			}
		});

		imagesDownloader = new MenuImagesDownloader (menuView.getContext (), this);

		MenuHeadControl menuHead = new MenuHeadControl (this, Controls.HEADER);
		menuHead.initialize ();
		menuHead.setupView (uiCalculations, this.menuView);
		controls.put (menuHead.getId (), menuHead);

		MenuFooterControl menuFooterControl = new MenuFooterControl (this, Controls.FOOTER);
		menuFooterControl.initialize ();
		menuFooterControl.setupView (uiCalculations, this.menuView);
		controls.put (menuFooterControl.getId (), menuFooterControl);

		MenuItemsControl itemsControl = new MenuItemsControl (this, Controls.ITEMS);
		itemsControl.initialize ();
		itemsControl.setupView (uiCalculations, this.menuView);
		controls.put (itemsControl.getId (), itemsControl);

		uiManager.addControllerToBackPressedStack (activity, this);
		setAsClose ();
	}

	// clearAnimation comes first so that a running translate offset is not drawn on top of the new
	// margins. Both margins shift by the width, so the content keeps its size; a width of 300
	// gives margins of -300 and 300.
	public void setAsOpen () {
		vertialUiAndPlayerView.clearAnimation ();
		int width = uiCalculations.get (R.id.main_menu, CalculationTypes.Width);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams ();
		params.leftMargin = -width;
		params.rightMargin = width;

		state = MenuState.OPEN;
		menuView.setVisibility (View.VISIBLE);
		verticalUiAniScrollView.setVisibility (View.VISIBLE);

		vertialUiAndPlayerView.setLayoutParams (params);
		vertialUiAndPlayerView.invalidate ();
	}

	public void setAsClose () {
		vertialUiAndPlayerView.clearAnimation ();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams ();
		params.leftMargin = 0;
		params.rightMargin = 0;

		state = MenuState.CLOSE;
		vertialUiAndPlayerView.setLayoutParams (params);
		vertialUiAndPlayerView.invalidate ();
		verticalUiAniScrollView.setVisibility (View.GONE);
		menuView.setVisibility (View.GONE);
	}

	// A positive delta pushes the content further left, toward open. The margin is clamped to
	// [-width, 0]: with width 300, a margin of -250 and a delta of 100 give -350, which is clamped
	// to -300.
	public void updateSwipe (float delta) {
		final int width = uiCalculations.get (R.id.main_menu, CalculationTypes.Width);

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams ();

		float d = params.leftMargin - delta;
		if (d < -width) {
			d = -width;
		} else if (d > 0) {
			d = 0;
		}

		verticalUiAniScrollView.setVisibility (View.GONE);
		menuView.setVisibility (View.VISIBLE);

		params.leftMargin = (int) d;
		params.rightMargin = -(int) d;

		vertialUiAndPlayerView.setLayoutParams (params);
		vertialUiAndPlayerView.invalidate ();
	}

	// velocityX sets how far the content must already be shifted for the menu to finish opening
	// rather than snap back: more than 70% of the width when positive, 30% when negative and 50%
	// when zero.
	public void completeSwipe (int velocityX) {
		verticalUiAniScrollView.setVisibility (View.GONE);
		menuView.setVisibility (View.VISIBLE);

		final int width = uiCalculations.get (R.id.main_menu, CalculationTypes.Width);

		float leftLimit;
		if (velocityX > 0) {
			leftLimit = width * 0.7f;
		} else if (velocityX < 0) {
			leftLimit = width * 0.3f;
		} else {
			leftLimit = width * 0.5f;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams ();
		// alpha is the fraction already opened. With width 300 and margin -150, alpha is 0.5. A
		// negative velocity gives a limit of 90, and 150 > 90, so the content slides a further
		// -150 over 250 ms and then setAsOpen runs.
		float alpha = Math.abs (params.leftMargin / (float) width);
		if (Math.abs (params.leftMargin) > leftLimit) {
			vertialUiAndPlayerView.clearAnimation ();
			TranslateAnimation translateAnimation = createAnimation (-width, 1 - alpha, hideAnimationListeer);
			vertialUiAndPlayerView.startAnimation (translateAnimation);
		} else {
			vertialUiAndPlayerView.clearAnimation ();
			TranslateAnimation translateAnimation = createAnimation (width, alpha, showAnimationListeer);
			vertialUiAndPlayerView.startAnimation (translateAnimation);
		}
	}

	// A menu that is still opening is first snapped fully open, so the close below always slides
	// the full width in 500 ms.
	public void closeMenu () {
		if (state == MenuState.OPENING) {
			vertialUiAndPlayerView.clearAnimation ();
			setAsOpen ();
		}
		if (state == MenuState.OPEN) {
			state = MenuState.CLOSING;
			verticalUiAniScrollView.setVisibility (View.GONE);
			vertialUiAndPlayerView.clearAnimation ();
			final int width = uiCalculations.get (R.id.main_menu, CalculationTypes.Width);
			TranslateAnimation translateAnimation = createAnimation (width, 1, showAnimationListeer);
			vertialUiAndPlayerView.startAnimation (translateAnimation);
		}
	}

	// Mirrors closeMenu: a menu that is still closing is snapped shut first, and then the content
	// slides left by the full width.
	public void openMenu () {
		if (state == MenuState.CLOSING) {
			setAsClose ();
		}
		if (state == MenuState.CLOSE) {
			state = MenuState.OPENING;
			verticalUiAniScrollView.setVisibility (View.GONE);
			vertialUiAndPlayerView.clearAnimation ();
			final int width = uiCalculations.get (R.id.main_menu, CalculationTypes.Width);
			TranslateAnimation translateAnimation = createAnimation (-width, 1, hideAnimationListeer);
			vertialUiAndPlayerView.startAnimation (translateAnimation);
		}
	}

	// Toggling follows the direction of travel, so a call during an animation reverses it.
	public void openCloseMenu () {
		if (state == MenuState.OPEN || state == MenuState.OPENING) {
			closeMenu ();
		} else if (state == MenuState.CLOSE || state == MenuState.CLOSING) {
			openMenu ();
		}
	}

	public boolean isOpen () {
		return state == MenuState.OPEN;
	}

	public boolean isOpenOrOpening () {
		return state == MenuState.OPEN || state == MenuState.OPENING;
	}

	public boolean isClose () {
		return state == MenuState.CLOSE;
	}

	public boolean isCloseOrClosing () {
		return state == MenuState.CLOSE || state == MenuState.CLOSING;
	}

	// Does nothing when context or item is null. The menu starts closing before the broadcast goes
	// out, and the extras for the app reference and the analytics event are added only when the
	// item supplies them.
	public void sendClick (Context context, MenuItem item) {
		if (context != null && item != null) {
			Intent intent = new Intent ();
			intent.setAction (ACTION_MENU_ITEM_CLICKED);

			intent.putExtra (EXTRAS_MENU_ITEM, item.getName ());

			// These extras use literal keys rather than the constants above, so receivers must
			// read them by these same strings.
			intent.putExtra ("nxt_scrn_url", item.getNextScreenUrl ());
			intent.putExtra ("nxt_scrn_title", item.getNextScreenTitle ());
			intent.putExtra ("view_type", item.getViewType ());

			if (item.getAppRefName () != null) {
				intent.putExtra (EXTRA_APP_REF_NAME, item.getAppRefName ());
			}
			if (item.getEventName ().supported ()) {
				intent.putExtra (EXTRA_ANALYTIC_EVENT, item.getEventName ().getAnalyticsEventName ());
			}

			closeMenu ();
			LocalBroadcastManager.getInstance (context)
					.sendBroadcast (intent);
		}
	}

	/**
	 * Check auto close menu timer
	 * @param start time
	 * @return return true if menu must be automatically closed
	 */
	public boolean checkAutoCloseTimer (long start) {
		// start is in epoch milliseconds. A start 12000 ms ago returns true; one 9000 ms ago
		// returns false.
		long now = Calendar.getInstance ().getTimeInMillis ();
		return now - start >= AUTO_CLOSE_DELAY;
	}

	public View getMenuView () {
		return menuView;
	}

	// Translates horizontally from 0 to width*alpha, and the duration scales the same way: alpha 1
	// takes 500 ms and alpha 0.4 takes 200 ms. A negative width slides left.
	private TranslateAnimation createAnimation (float width, float alpha, Animation.AnimationListener listener) {
		TranslateAnimation translateAnimation = new TranslateAnimation (
				0,
				width * alpha,
				0,
				0
		);
		translateAnimation.setDuration ((int) (500.f * alpha));
		translateAnimation.setAnimationListener (listener);
		return translateAnimation;
	}

	// A view whose tag is null is ignored; a tag of any other type fails the cast.
	@SuppressWarnings ( "FieldCanBeLocal" )
	private View.OnClickListener onMenuItemClickListener = new View.OnClickListener () {
		@Override
		public void onClick (View v) {
			MenuDownloadImageHelper helper = (MenuDownloadImageHelper) v.getTag ();
			if (helper != null) {
				sendClick (v.getContext (), helper.item);
			}
		}
	};

	public View.OnClickListener getOnMenuItemClickListener () {
		return onMenuItemClickListener;
	}

	public MenuImagesDownloader getImagesDownloader () {
		return imagesDownloader;
	}

	public DataManager getDataManager () {
		return dataManager;
	}

	public ImageLoader getImageLoader () {
		return imageLoader;
	}

	public ImageDecoder getImageDecoder () {
		return imageDecoder;
	}

	public static class MenuState {
		public final static int OPEN = 0;

		public final static int CLOSE = 1;

		public final static int OPENING = 2;

		public final static int CLOSING = 3;
	}

	public static class Controls {
		public static final int HEADER = 7000;

		public static final int ITEMS = 7001;

		public static final int FOOTER = 7002;
	}

	public NavigationControl getNavigationControl () {
		return navigationControl;
	}

	public void setNavigationControl (NavigationControl navigationControl) {
		this.navigationControl = navigationControl;
	}

	// Returns the first item whose base position equals position, ignoring case. It returns null
	// when nothing matches or when position is null or empty. setNavigationControl must have been
	// called first.
	public MenuItem getMenuItemWithPosition (String position) {
		MenuItem result = null;
		if (!TextUtils.isEmpty (position)) {
			for (MenuItem item : navigationControl.getMenuItems ()) {
				if (position.equalsIgnoreCase (item.getBaseMenuPosition ())) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public int getCategory () {
		return 70;
	}

	// Returns 3 only when the host is MainActivity and the menu is open or opening, after starting
	// the close; otherwise it returns 1.
	@Override
	public int handleBackPressed (Activity activity) {
		int result = 1;
		if (activity instanceof MainActivity) {
			if (isOpenOrOpening ()) {
				closeMenu ();
				result = 3;
			}
		}
		return result;
	}

	// Runs only when the garbage collector finalizes this controller, so removal from the
	// back-press stack happens at no fixed time.
	@Override
	public void finalize () {
		super.finalize ();
		uiManager.removeControllerFromBackPressedStack (activity, this);
	}
}
