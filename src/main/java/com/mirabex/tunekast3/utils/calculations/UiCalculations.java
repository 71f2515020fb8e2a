/*
 * Sizes and positions views for the current screen by scaling design dimensions from resources,
 * and keeps the results in a registry keyed by resource id. Initialize reads the base design size
 * and the screen size, where a stored preference wins over the display metrics. It then derives
 * the ratios between them and rebuilds the registry through createCaculations. Each entry caches
 * its numbers once, when it is registered, and later writes them into a view's layout params when
 * a setup method finds it by id; get returns one cached number. Entries whose caching step calls
 * get must be registered after the entries they read, and static helpers keep lazily computed,
 * capped image sizes shared by all instances.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Calculation of all View widths, heights, margins etc
 *
 */
@Singleton
public class UiCalculations {
	/**
	 * Upper bound in pixels for getLargeImagesSize; a size derived from the display width that is
	 * larger than this is clamped to it.
	 */
	public static final int MAX_LARGE_IMAGE_SIZE = 550;

	/**
	 * Returned by get when no entry exists for the id. It has the same value as
	 * ViewGroup.LayoutParams.MATCH_PARENT, so a caller that writes it straight into layout params
	 * gets a match-parent size instead of an error.
	 */
	public static final int DEFAULT_SIZE = -1;

	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT";
	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_WIDTH";
	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_HEIGHT";
	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_WIDTH";

	/**
	 * Divides by the display density, e.g. 300 px at density 2.0 gives 150 dp; dpToPx multiplies
	 * by the same density, so the two undo each other.
	 */
	public static float pxToDp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float dpToPx(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * For faster access to resources value
	 */
	private static TypedValue tempValue = new TypedValue();

	/**
	 * Get float value from id - fast
	 */
	public static float getFloat(Context context, int resId) {
		if (tempValue == null)
			tempValue = new TypedValue();
		// tempValue is static and shared by every caller, so the lock keeps getValue and getFloat
		// paired; without it another thread could overwrite the value between the two calls.
		// resolveRefs is false, so a reference resource is not followed, and TypedValue.getFloat
		// reads the raw data as float bits, which only makes sense for a resource stored as a
		// float.
		synchronized (tempValue) {
			context.getResources().getValue(resId, tempValue, false);
			return tempValue.getFloat();
		}
	}

	/**
	 * Get scaled values using screen width and height. Scale keep the aspect.
	 */
	public static float getScaledWidth(float v, float width, float height) {
		// Works out to v * width / height, e.g. v = 100 with width 1080 and height 1920 gives
		// 56.25. A zero width makes the ratio infinite and the result 0.
		float heightRatio = height / width;
		return v / heightRatio;
	}

	/**
	 * Default shared preferences of the context; Initialize assigns it again from the context it
	 * receives and reads the stored screen size from it.
	 */
	private SharedPreferences prefs;

	/**
	 * Guice builds the singleton with the injected Context, and the constructor runs Initialize at
	 * once, so construction already reads resources and display metrics and registers every
	 * calculation.
	 */
	@Inject
	public UiCalculations(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Initialize(context);
	}

	/**
	 * Can be called again to rebuild for a new context. It resets the static image sizes so they
	 * are recomputed from this context's display metrics, rereads the screen size and refills the
	 * registry with new entry objects. Entries fetched earlier with getCalculation are no longer
	 * in the registry and keep their old numbers.
	 */
	public void Initialize(Context context) {
		this.context = context;
		clearImageSizes();
		getLargeImagesSize(context);
		getMediumImagesSize(context);
		getMediumImagesSize(context);

		// res must be set before createCaculations runs at the end, because every entry's caching
		// step reads its dimensions through dimen and dimenInPixels.
		res = context.getResources();
		// Load all widths and heights
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		baseWidth = res.getDimension(R.dimen.base_width);
		baseHeight = res.getDimension(R.dimen.base_height);
		// A screen size stored under SHARED_SCREEN_WIDTH and SHARED_SCREEN_HEIGHT takes
		// precedence; the display metrics are used only when those keys are absent.
		screenWidth = prefs.getInt(
				"SHARED_SCREEN_WIDTH",
				res.getDisplayMetrics().widthPixels);
		screenHeight = prefs.getInt(
				"SHARED_SCREEN_HEIGHT",
				res.getDisplayMetrics().heightPixels);
		// Starts equal to the screen height; setRootLayoutHeight can replace it later without
		// touching the scaling ratios.
		rootLayoutHeight = (int) screenHeight;

		// Ratios of design size to screen size and their inverses. With a 720 x 1280 base on a
		// 1080 x 1920 screen both ratios are about 0.667 and both inverses are 1.5. scaledWidth
		// and scaledHeight multiply by the inverses, and fitSize compares the ratios to choose an
		// axis.
		widthRatio = baseWidth / screenWidth;
		invWidthRatio = screenWidth / baseWidth;

		heightRatio = baseHeight / screenHeight;
		invHeightRatio = screenHeight / baseHeight;

		verticalUiViewPaddingWidth = (int) res
				.getDimension(R.dimen.vertical_ui_cell_padding_width);
		verticalUiViewPaddingHeight = (int) res
				.getDimension(R.dimen.vertical_ui_cell_padding_height);

		// create Calculations
		if (calculations != null) {
			// Clearing keeps the same SparseArray object across re-initialisations. Either way the
			// map must exist before createCaculations starts putting entries into it.
			calculations.clear();
		} else {
			calculations = new SparseArray<UiCalculation>();
		}

		// create temporary values
		textPaint = new TextPaint();

		// Runs last because the entries read res, the ratios, the screen size and the padding
		// fields set above.
		createCaculations();
	}

	/**
	 * Reuses the shared textPaint and tempRect, so each call overwrites the previous bounds and
	 * requires Initialize to have created textPaint. The result is the pixel height of the tight
	 * bounds of the three-character sample at that size, not a line height with spacing.
	 */
	public int getHeightForText(int textSize) {
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds("Aay", 0, 3, tempRect);
		return tempRect.height();
	}

	/**
	 * @return the verticalUiViewPaddingWidth
	 */
	public int getVerticalUiViewPaddingWidth() {
		return verticalUiViewPaddingWidth;
	}

	/**
	 * @return the verticalUiViewPaddingHeight
	 */
	public int getVerticalUiViewPaddingHeight() {
		return verticalUiViewPaddingHeight;
	}

	private float baseWidth;
	private float baseHeight;

	private float screenWidth;
	private float screenHeight;

	private float widthRatio;
	private float invWidthRatio;

	private float heightRatio;
	private float invHeightRatio;

	/**
	 * Registry of entries keyed by resource id. SparseArray.put replaces an existing entry with
	 * the same key, so a repeated id keeps only the last registration.
	 */
	private SparseArray<UiCalculation> calculations;

	public static final float delta = 0.0001f;

	/**
	 * Returns null for an id with no entry; get and the setup methods check for that and log an
	 * error instead of throwing.
	 */
	public UiCalculation getCalculation(int resourceId) {
		return calculations.get(resourceId);
	}

	public int getRootLayoutHeight() {
		return rootLayoutHeight;
	}

	public void setRootLayoutHeight(int rootLayoutHeight) {
		this.rootLayoutHeight = rootLayoutHeight;
	}

	/** The height of root layout for calculations. */
	private int rootLayoutHeight;
	private Resources res;
	/**
	 * These start values are overwritten with the padding dimensions inside Initialize, which the
	 * constructor calls, so callers see the resource values.
	 */
	private int verticalUiViewPaddingWidth = 5, verticalUiViewPaddingHeight = 3;
	/**
	 * Output rectangle reused by getHeightForText. Field initialisers run before the constructor
	 * body, so it already exists while Initialize runs.
	 */
	private Rect tempRect = new Rect();

	public Context getContext() {
		return context;
	}

	private Context context;

	public float getbaseWidth() {
		return baseWidth;
	}

	public float getBaseHeight() {
		return baseHeight;
	}

	/**
	 * Truncates the stored float screen size toward zero.
	 */
	public int getScreenHeight() {
		return (int) screenHeight;
	}

	public int getScreenWidth() {
		return (int) screenWidth;
	}

	public int getMainScreenAdBanerSize() {
		return mainScreenAdBanerSize;
	}

	public void setMainScreenAdBanerSize(int mainScreenAdBanerSize) {
		this.mainScreenAdBanerSize = mainScreenAdBanerSize;
	}

	/**
	 * Stays 0 until setMainScreenAdBanerSize is called.
	 */
	private int mainScreenAdBanerSize = 0;

	/**
	 * Raw dimension in pixels as a float, with no screen-ratio scaling; dimenInPixels returns the
	 * same dimension as an int pixel size from getDimensionPixelSize.
	 */
	public float dimen(int resId) {
		return res.getDimension(resId);
	}

	public int dimenInPixels(int resId) {
		return res.getDimensionPixelSize(resId);
	}

	/**
	 * Scales a design-space length by the width ratio, e.g. 40 with a 720 base width on a 1080
	 * screen becomes 60. scaledHeight uses the height ratio, so the two axes can stretch by
	 * different factors.
	 */
	public float scaledWidth(float v) {
		return v * (invWidthRatio);
	}

	public float scaledHeight(float v) {
		return v * (invHeightRatio);
	}

	/**
	 * Reads the dimension and scales it in one step; the result is a float and callers cast or
	 * cache it as needed.
	 */
	public float scaledWidthDimen(int dimentionId) {
		return scaledWidth(dimen(dimentionId));
	}

	public float scaledHeightDimen(int dimentionId) {
		return scaledHeight(dimen(dimentionId));
	}

	/**
	 * Scales the original size to the screen, keeping its aspect ratio.
	 */
	public void fitSize(float originalWidth, float originalHeight, Vector2f toValue) {

		// Picks the smaller of the two scale factors, so the result fits the screen on both axes,
		// then derives the other side from the original aspect. With a 720 x 1280 base on a 1080 x
		// 1800 screen, widthRatio is 0.667 and heightRatio 0.711. The height branch therefore
		// scales 100 x 50 by 1800 / 1280 = 1.406 to 140.6 x 70.3. Both original sizes must be
		// non-zero, or the derived side is not finite.
		if (widthRatio < 1.0f) {
			if (heightRatio < 1.0f) {
				if (heightRatio <= widthRatio) {
					toValue.x = originalWidth * invWidthRatio;
					toValue.y = toValue.x * originalHeight / originalWidth;
				} else {
					toValue.y = originalHeight * invHeightRatio;
					toValue.x = toValue.y * originalWidth / originalHeight;
				}
			} else {
				// The screen is wider than the design but not taller, so the height factor, at
				// most 1, is the smaller one and is used.
				toValue.y = originalHeight * invHeightRatio;
				toValue.x = toValue.y * originalWidth / originalHeight;
			}
		} else if (widthRatio > 1.0f) {
			if (heightRatio < widthRatio) {
				toValue.x = originalWidth * invWidthRatio;
				toValue.y = toValue.x * originalHeight / originalWidth;
			} else {
				toValue.y = originalHeight * invHeightRatio;
				toValue.x = toValue.y * originalWidth / originalHeight;
			}
		} else {
			toValue.x = originalWidth * invWidthRatio;
			toValue.y = toValue.x * originalHeight / originalWidth;
		}
	}

	/**
	 * Looks up the entry and asks it for one cached number, passing this helper along. A missing
	 * id logs an error and yields DEFAULT_SIZE (-1) rather than throwing.
	 */
	public int get(int resource, CalculationTypes type) {

		UiCalculation calculation = getCalculation(resource);
		if (calculation == null) {
			LogFactory.get().e(UiCalculations.class, "Get: Required but not found for resourceId : " + resource);
			return DEFAULT_SIZE;
		}

		return calculation.get(type, this);
	}

	/**
	 * The same id names both the registry entry and the child view that is looked up under
	 * parentView.
	 */
	public void setupFind(int resourceAndViewId, View parentView) {
		View targetView = parentView.findViewById(resourceAndViewId);
		setup(resourceAndViewId, targetView);
	}

	/**
	 * A missing entry is logged and the view is left untouched; otherwise the view is handed to
	 * the entry as given.
	 */
	public void setup(int resourceId, View targetView) {
		UiCalculation calculation = getCalculation(resourceId);
		if (calculation == null) {
			LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + resourceId);
		} else {
			calculation.setupView(targetView, this);
		}
	}

	/**
	 * The extra arguments go unchanged to setupViewWithParams; what they mean is decided by each
	 * entry.
	 */
	public void setupWithParams(int resourceId, View targetView, Object... params) {
		UiCalculation calculation = getCalculation(resourceId);
		if (calculation == null) {
			LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + resourceId);
		} else {
			calculation.setupViewWithParams(targetView, this, params);
		}
	}

	/**
	 * Looks the view up in the activity by the same id as the entry, and only after the entry is
	 * known to exist.
	 */
	public void setup(int resourceId, Activity owner) {
		UiCalculation calculation = getCalculation(resourceId);
		if (calculation == null) {
			LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + resourceId);
		} else {
			View view = owner.findViewById(resourceId);
			calculation.setupView(view, this);
		}
	}

	public void setup(int resourceId, ViewContainer viewContainer) {

		// Unlike the Activity form, the view is fetched from the container before the entry is
		// checked.
		View view = viewContainer.getView(resourceId);
		UiCalculation calculation = getCalculation(resourceId);
		if (calculation == null) {
			LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + resourceId);
		} else {
			calculation.setupView(view, this);
		}
	}

	private TextPaint textPaint;

	/**
	 * Synchronized on this instance, so concurrent calls run one at a time. Order matters where an
	 * entry's caching step calls get: the main player group, registered last, reads ids it adds
	 * earlier within the same method. Lookups made inside setupView happen at setup time and need
	 * no particular order.
	 */
	public synchronized void createCaculations() {
		calcMainMenu();

		calcCoachImages();

		calcVerticalUi();

		calcAudioRecorderUi();

		calcCarModeOverlay();

		calcTraffic();

		calcTestingUtils();

		addMainPlayerCalculations();
	}

	/**
	 * Side menu entries. The anti-scroll strip and the footer and item icon sizes depend on other
	 * entries, so they are derived inside setupView and read those entries at setup time rather
	 * than caching them.
	 */
	public void calcMainMenu() {
		addCalculation(new OneDirectionCalculation(
				R.id.main_menu,
				R.dimen.menu_width,
				CalculationTypes.Width));

		// parent part
		addCalculation(new UiCalculation(R.id.vertical_anti_scroll) {

			@Override
			public void setupView(View view, UiCalculations helper) {

				// get the menu with
				int menuWith = helper.get(R.id.main_menu, CalculationTypes.Width);
				// The strip beside the menu gets what is left of the screen width: a 1080 px
				// screen and an 800 px menu give 280 px. A missing menu entry would return -1 and
				// make the width 1081.
				int antiScroll = UiCalculations.this.getScreenWidth() - menuWith;

				// Writes into the existing layout params object; the new width shows when the view
				// is next laid out.
				view.getLayoutParams().width = antiScroll;
				// is dependent on the menu width
			}

		});

		// footer

		addCalculation(new OneDirectionCalculation(
				R.id.menu_footer,
				R.dimen.menu_under_button_size,
				CalculationTypes.Height));

		// This entry's cached Height is used as a margin, not as a height: setupView turns it into
		// a square button that fills the footer minus one margin.
		addCalculation(new OneDirectionCalculation(
				R.id.ui_menu_footer_button,
				R.dimen.menu_under_button_margin,
				CalculationTypes.Height) {
			@Override
			public void setupView(View view, UiCalculations helper) {
				// The cast requires the view's parent to be a LinearLayout; any other parent
				// throws ClassCastException here.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				int footerHeight = helper.get(
						R.id.menu_footer,
						CalculationTypes.Height);

				// Example: a 120 px footer and a 10 px margin give a 110 x 110 button with 10 px
				// on every side.
				int margin = getCached(CalculationTypes.Height);
				int menuFooterHeight = footerHeight - margin;
				lp.height = menuFooterHeight;
				lp.width = menuFooterHeight;
				lp.setMargins(margin, margin, margin, margin);
			}
		});

		// header

		addCalculation(new OneDirectionCalculation(
				R.id.menu_header,
				R.dimen.menu_station_logo_height,
				CalculationTypes.Height));

		// Only the top and bottom margins are set from the cached value; the image's own size is
		// left to the layout.
		addCalculation(new OneDirectionCalculation(
				R.id.menu_station_image,
				R.dimen.menu_station_logo_image_margin,
				CalculationTypes.Height) {
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int mragin = getCached(CalculationTypes.Height);
				lp.topMargin = mragin;
				lp.bottomMargin = mragin;
			}
		});

		addCalculation(new OneDirectionCalculation(
				R.id.ui_menu_item,
				R.dimen.menu_item_height,
				CalculationTypes.Height));

		// Same square-from-footer rule as the footer button but for a RelativeLayout parent: the
		// menu item icon is sized from the footer height entry, not from the item height entry
		// above.
		addCalculation(new OneDirectionCalculation(
				R.id.ui_menu_item_image,
				R.dimen.menu_item_margin,
				CalculationTypes.Height) {
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int footerHeight = helper.get(
						R.id.menu_footer,
						CalculationTypes.Height);

				int margin = getCached(CalculationTypes.Height);
				int menuFooterHeight = footerHeight - margin;
				lp.setMargins(margin, margin, margin, margin);
				lp.width = menuFooterHeight;
				lp.height = menuFooterHeight;
			}
		});

	}

	/**
	 * Coach-mark images. Each entry fits its design size into the screen with fitSize, which keeps
	 * the aspect, but scales its margins per axis with scaledHeight or scaledWidth. Each is cached
	 * and stored directly, the same two steps addCalculation performs.
	 */
	public void calcCoachImages() {
		// tell to continue calculation
		int id = R.id.main_first_start_tap_to_continue;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float width = dimen(R.dimen.n_coach_main_tap_to_continue_width);
				float height = dimen(R.dimen.n_coach_main_tap_to_continue_height);
				float topMargin = dimen(R.dimen.n_coach_main_tap_to_continue_top_margin);

				helper.fitSize(width,
						height,
						size);

				// The margin follows the height factor alone, so on a screen whose aspect differs
				// from the design it can grow by a different factor than the image.
				topMargin = helper.scaledHeight(topMargin);

				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.Width, size.x);
				// size.x holds the fitted width and size.y the fitted height.
				put(CalculationTypes.Height, size.y);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
			}
		};
		// Caching has to happen before the entry is stored and before any setup call, since this
		// setupView only reads cached values.
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.main_first_start_mute;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float width = dimen(R.dimen.n_coach_main_mute_width);
				float height = dimen(R.dimen.n_coach_main_mute_height);
				float bottmMargin = dimen(R.dimen.n_coach_main_mute_bottm_margin);
				float rightMargin = dimen(R.dimen.n_coach_main_mute_right_margin);

				helper.fitSize(width,
						height,
						size);

				// The bottom margin follows the height ratio and the right margin the width ratio,
				// each independent of the factor fitSize chose.
				bottmMargin = helper.scaledHeight(bottmMargin);
				rightMargin = helper.scaledWidth(rightMargin);

				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.RightMargin, rightMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);

				lp.height = getCached(CalculationTypes.Height);

				lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.main_first_start_more_info_image;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float width = dimen(R.dimen.n_coach_main_more_info_image_width);
				float height = dimen(R.dimen.n_coach_main_more_info_image_height);
				float topMargin = dimen(R.dimen.n_coach_main_more_info_image_top_margin);
				float rightMargin = dimen(R.dimen.n_coach_main_more_info_image_right_margin);

				helper.fitSize(width,
						height, size);

				topMargin = helper.scaledHeight(topMargin);
				rightMargin = helper.scaledWidth(rightMargin);

				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.RightMargin, rightMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);

				lp.height = getCached(CalculationTypes.Height);

				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.main_first_start_scroll_page;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float width = dimen(R.dimen.n_coach_main_scroll_page_width);
				float height = dimen(R.dimen.n_coach_main_scroll_page_height);
				float topMargin = dimen(R.dimen.n_coach_main_scroll_page_top_margin);

				helper.fitSize(width,
						height, size);

				topMargin = helper.scaledHeight(topMargin);

				put(CalculationTypes.TopMargin, topMargin);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);

				lp.height = getCached(CalculationTypes.Height);

				lp.topMargin = getCached(CalculationTypes.TopMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

	}

	/**
	 * Audio recorder entries. The record button keeps its design aspect through fitSize.
	 */
	private void calcAudioRecorderUi() {
		int id = R.id.recording_button_size_id;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				float width= dimen(R.dimen.n_recorder_button_width);
				float height = dimen(R.dimen.n_recorder_button_height);
				helper.fitSize(width,
						height,
						size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				// Uses plain ViewGroup params, so this entry works under any parent layout type.
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);
		
		id = R.id.recorder_controls;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Caches a height scaled by the height ratio, readable by other code through get.
				float height = dimen(R.dimen.n_recorder_controls_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
			}

			@Override
			public void setupViewWithParams(View view, UiCalculations helper, Object... params) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				int width = ((Number) params[0]).intValue();
				int height = ((Number) params[0]).intValue();

				int controlsHeight = helper.get(R.id.recording_button_size_id, CalculationTypes.Height);

			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);
	}

	/**
	 * Vertical list cells. The title, more, share and next-offset entries each cache one height
	 * scaled by the height ratio and apply only that height, leaving width to the layout.
	 */
	private void calcVerticalUi() {
		int id = R.id.block_id_title_cell;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_title_cell_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);
			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.block_id_more_cell;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_more_cell_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);
			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.block_id_share_cell;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_share_cell_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);
			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		addCalculation(new OneDirectionCalculation(R.id.vertical_view_share_icon,
				R.dimen.n_vertical_share_cell_icon_size, CalculationTypes.Height));

		id = R.id.block_next_cell_offset;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_next_item_offset);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);
			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// gets the calculation for single and double line of text
		id = R.id.ui_common_cell_title_and_subtitle_height;
		// Sums one line of title and one line of subtitle at 1.2 times their text sizes, plus the
		// cell padding on top and bottom. Example: a 16 px title, 12 px subtitle and 3 px padding
		// give 19.2 + 14.4 + 6 = 39.6. These sizes come from getDimensionPixelSize without any
		// screen-ratio scaling, and the value is meant to be read through get.
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {

				float defaultAndroidLineSpacing = 1.2f;

				float titleHeightInPixels = context.getResources().getDimensionPixelSize(R.dimen.vui_item_title_text_size) * defaultAndroidLineSpacing;
				float subtitleHeightInPixels = context.getResources().getDimensionPixelSize(R.dimen.vui_item_subtitle_text_size) * defaultAndroidLineSpacing;

				float verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_height) * 2;

				float result = titleHeightInPixels + subtitleHeightInPixels + verticalPadding;

				put(CalculationTypes.Height, result);
			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// this can be used to calculate text size and maxlines and such programatically
		id = R.id.ui_cell_text_size_for_styles;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Four text sizes stored by index with putRaw, 0 to 3. Index 1 holds the medium
				// size and the others the small size, so any reader of these slots depends on this
				// order.
				int idx = 0;

				putRaw(idx++, context.getResources().getDimensionPixelSize(R.dimen.small_text_size));

				putRaw(idx++, context.getResources().getDimensionPixelSize(R.dimen.medium_text_size));

				putRaw(idx++, context.getResources().getDimensionPixelSize(R.dimen.small_text_size));

				putRaw(idx++, context.getResources().getDimensionPixelSize(R.dimen.small_text_size));

			}
		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// space required for three lines of text per style
		id = R.id.ui_cell_line_height_for_styles;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {

				float defaultAndroidLineSpacing = 1.2f;
				float verticalPadding = dimen(R.dimen.vertical_ui_cell_padding_height);

				int idx = 0;
				// For each of the same four indexes: three lines at 1.2 times the text size plus
				// one padding. Example: a 12 px small size and 3 px padding give 12 times 1.2
				// times 3 plus 3 = 46.2, and a 16 px medium size gives 60.6. The padding comes
				// from dimen, unrounded, and is added once, unlike the title-and-subtitle entry,
				// which adds it twice.
				float lines = 3.0f;

				float textViewHeight = context.getResources().getDimensionPixelSize(R.dimen.small_text_size)
						* defaultAndroidLineSpacing * lines + verticalPadding;
				putRaw(idx++, textViewHeight);

				textViewHeight = context.getResources().getDimensionPixelSize(R.dimen.medium_text_size)
						* defaultAndroidLineSpacing * lines + verticalPadding;
				putRaw(idx++, textViewHeight);

				textViewHeight = context.getResources().getDimensionPixelSize(R.dimen.small_text_size)
						* defaultAndroidLineSpacing * lines + verticalPadding;
				putRaw(idx++, textViewHeight);

				textViewHeight = context.getResources().getDimensionPixelSize(R.dimen.small_text_size)
						* defaultAndroidLineSpacing * lines + verticalPadding;
				putRaw(idx++, textViewHeight);

			}
		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// setup cell image
		id = R.id.vertical_view_rss_content_image;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {

				// Reads pixel sizes, then scales both by the height ratio. The same number is
				// cached as width and height, so the image is square, and one margin value serves
				// top and left; 100 px with a 1.5 factor gives a 150 x 150 image.
				float estimatedHeight = dimenInPixels(R.dimen.vui_rss_text_image_image_size);
				float imageMarginSize = dimenInPixels(R.dimen.vui_rss_text_image_image_margin);

				estimatedHeight = helper.scaledHeight(estimatedHeight);
				imageMarginSize = helper.scaledHeight(imageMarginSize);

				put(CalculationTypes.Height, estimatedHeight);
				put(CalculationTypes.Width, estimatedHeight);
				put(CalculationTypes.TopMargin, imageMarginSize);
				put(CalculationTypes.LeftMargin, imageMarginSize);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				lp.height = getCached(CalculationTypes.Height);
				lp.width = getCached(CalculationTypes.Width);

				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.leftMargin = getCached(CalculationTypes.LeftMargin);

			}

		};

		ui.cahceCaculation(this);
		calculations.put(id, ui);

		addCalculation(new OneDirectionCalculation(R.id.vertical_view_rss_text_image_layout,
				R.dimen.vui_rss_text_image_item_size, CalculationTypes.Height));

	}

	/**
	 * Car mode overlay buttons. The exit button is fitted with fitSize. The three background
	 * buttons take their width from the screen width minus margins and their height from the
	 * design aspect, and their setupView swaps the two when applying them.
	 */
	private void calcCarModeOverlay() {
		// button exit
		int id = R.id.car_mode_exit;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float width = dimen(R.dimen.n_car_mode_exit_width);
				float height = dimen(R.dimen.n_car_mode_exit_height);

				helper.fitSize(width,
						height,
						size);

				// Margins go through the width and height ratios separately, not through the
				// single factor fitSize picked.
				float topMargin = scaledHeightDimen(R.dimen.n_car_mode_exit_top_margin);
				float rightMargin = scaledWidthDimen(R.dimen.n_car_mode_exit_right_margin);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.RightMargin, rightMargin);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);

				lp.height = getCached(CalculationTypes.Height);

				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// background button play
		id = R.id.car_mode_background_play;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float proposedWidthToScale = dimen(R.dimen.n_car_mode_overlay_play_width);
				float proposedHeightToScale = dimen(R.dimen.n_car_mode_overlay_play_height);
				float proposedLeftMargin = dimen(R.dimen.n_car_mode_overlay_play_left_margin);
				// Scaled before use, because it is subtracted from screen pixels below.
				proposedLeftMargin = scaledWidth(proposedLeftMargin);

				// keep aspect
				float width = helper.getScreenWidth() / 2.0f - 2 * proposedLeftMargin;
				// Example on a 1080 x 1920 screen with a 30 px scaled margin: width = 540 - 60 =
				// 480, and a 200 x 100 design aspect gives a height of 240.
				float height = proposedHeightToScale / proposedWidthToScale * width;
				size.x = width; // this is action Width
				size.y = height; // This is button heigth

				float bottomMargin = dimen(R.dimen.n_car_mode_overlay_play_bottom_margin);
				bottomMargin = helper.scaledHeight(bottomMargin);

				// Offset by half the screen height, divided as an int before the cast, so 1920
				// adds 960 and an odd 1921 also adds 960.
				bottomMargin = bottomMargin + (float) (helper.getScreenHeight() / 2);

				put(CalculationTypes.BottomMargin, bottomMargin);
				put(CalculationTypes.LeftMargin, proposedLeftMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// The cached Height goes to the width and the Width to the height, so the example
				// above becomes a view 240 wide and 480 tall.
				lp.width = getCached(CalculationTypes.Height); // switch height and widths

				lp.height = getCached(CalculationTypes.Width);
				lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
				lp.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// background button volume
		id = R.id.car_mode_background_volume;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float proposedWidthToScale = dimen(R.dimen.n_car_mode_overlay_volume_width);
				float proposedHeightToScale = dimen(R.dimen.n_car_mode_overlay_volume_height);
				float proposedRightMargin = dimen(R.dimen.n_car_mode_overlay_volume_right_margin);
				proposedRightMargin = scaledWidth(proposedRightMargin);

				// keep aspect
				float width = helper.getScreenWidth() / 2.0f - 2 * proposedRightMargin;
				// Same as the play button, but with the right margin taken off both sides of half
				// the screen.
				float height = proposedHeightToScale / proposedWidthToScale * width;
				size.x = width; // this is action Width
				size.y = height; // This is button heigth

				float bottomMargin = dimen(R.dimen.n_car_mode_overlay_volume_bottom_margin);
				bottomMargin = helper.scaledHeight(bottomMargin);

				bottomMargin = bottomMargin + (float) (helper.getScreenHeight() / 2);

				put(CalculationTypes.BottomMargin, bottomMargin);
				put(CalculationTypes.RightMargin, proposedRightMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Height); // switch height and widths

				lp.height = getCached(CalculationTypes.Width);
				lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		// background button weather
		id = R.id.car_mode_background_weather;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();

				float proposedWidthToScale = dimen(R.dimen.n_car_mode_overlay_weather_width);
				float proposedHeightToScale = dimen(R.dimen.n_car_mode_overlay_weather_height);
				float propopsedTopMargin = dimen(R.dimen.n_car_mode_overlay_weather_top_margin);
				float proposedRightMargin = dimen(R.dimen.n_car_mode_overlay_weather_right_margin);
				proposedRightMargin = scaledWidth(proposedRightMargin);

				// keep aspect
				float width = helper.getScreenWidth() - 2 * proposedRightMargin;
				// Uses the whole screen width minus two margins, so this button spans the screen
				// rather than half of it.
				float height = proposedHeightToScale / proposedWidthToScale * width;
				size.x = width; // this is action Width
				size.y = height; // This is button heigth

				float topMargin = helper.scaledHeight(propopsedTopMargin);

				topMargin = topMargin + (float) (helper.getScreenHeight() / 2);

				put(CalculationTypes.TopMargin, topMargin);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Height); // switch height and widths

				lp.height = getCached(CalculationTypes.Width);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);
	}

	/**
	 * Traffic list rows and their icons.
	 */
	private void calcTraffic() {
		int id = R.id.traffic_item_root;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Height is cached for readers of get, while setupView gives the row the full
				// screen width and a WRAP_CONTENT height.
				float h = dimen(R.dimen.n_trafic_item_height);
				h = scaledHeight(h);
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.Height, h);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				// A new AbsListView.LayoutParams replaces the row's params, the params type list
				// rows use, so any margins or height the row had are dropped.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(getCached(CalculationTypes.Width),
						AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.traffic_image_condition;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				// Equal width and height make fitSize return a square scaled by the smaller
				// factor, e.g. 48 becomes 72 x 72 when that factor is 1.5.
				float width = dimen(R.dimen.n_trafic_road_condition_size);
				float height = dimen(R.dimen.n_trafic_road_condition_size);
				helper.fitSize(width,
						height,
						size);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.traffic_road_icon;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				float width = dimen(R.dimen.n_trafic_road_icon_size);
				float height = dimen(R.dimen.n_trafic_road_icon_size);
				helper.fitSize(width,
						height,
						size);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

		id = R.id.traffic_player_layout;
		ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				float width = dimen(R.dimen.n_trafic_player_width);
				float height = dimen(R.dimen.n_trafic_player_height);
				helper.fitSize(width,
						height,
						size);

				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);

	}

	private void calcTestingUtils() {
		// set testing line

		int id = R.id.block_view_testing_line_id;
		UiCalculation ui = new TypedUiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// A full-width line whose height follows the height ratio.
				float height = dimen(R.dimen.n_vertical_ui_testing_line_height);
				height = scaledHeight(height);
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.Height, height);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		};
		ui.cahceCaculation(this);
		calculations.put(id, ui);
	}

	/**
	 * Caches before storing, so an entry whose caching step calls get can see only entries added
	 * before it. getResourceId supplies the key, and a repeated id replaces the earlier entry.
	 */
	public void addCalculation(UiCalculation calculation) {
		calculation.cahceCaculation(this);
		calculations.put(calculation.getResourceId(), calculation);
	}

	/**
	 * Main and podcast player entries. Several later entries read earlier ones through get while
	 * caching, so this registration order must be kept.
	 */
	private void addMainPlayerCalculations() {

		addCalculation(new TypedUiCalculation(R.id.ui_main_player_height) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// The player is pinned to the bottom of the screen: a 1920 px screen and a 300 px
				// scaled height give a top margin of 1620.
				float h = helper.scaledHeightDimen(R.dimen.main_player_height);

				put(CalculationTypes.Height, h);
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.TopMargin, helper.getScreenHeight() - h);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);

			}
		});

		// main_player_height
        addCalculation(new OneDirectionCalculation(R.id.ui_podcast_player_height,
                R.dimen.main_player_height, CalculationTypes.Height));

		// main_player_play_controls_height
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_height,
				R.dimen.main_player_play_controls_height, CalculationTypes.Height));

		//main_player_text_controls_height
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_text_control_height,
				R.dimen.main_player_text_controls_height, CalculationTypes.Height));

		//main_player_play_controls_top_margin
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_top_margin,
				R.dimen.main_player_play_controls_top_margin, CalculationTypes.Height));

		// main_player_play_controls_bottom_margin
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_bottom_margin,
				R.dimen.main_player_play_controls_bottom_margin,
				CalculationTypes.Height));

		//main_player_seek_bar_height
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_seek_bar_height,
				R.dimen.main_player_seek_bar_height,
				CalculationTypes.Height));

		// Each of these passes one dimension id for both dimension arguments and this helper as
		// the last argument.
		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width,
				R.dimen.main_player_play_button_height, R.dimen.main_player_play_button_height, this));

		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size,
				R.dimen.main_player_button_size, R.dimen.main_player_button_size, this));

		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width_larger,
				R.dimen.main_player_play_button_height_larger,
				R.dimen.main_player_play_button_height_larger, this));

		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size_larger,
				R.dimen.main_player_button_size_larger,
				R.dimen.main_player_button_size_larger, this));

		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width_little_bit_larger,
				R.dimen.main_player_play_button_height_little_bit_larger,
				R.dimen.main_player_play_button_height_little_bit_larger, this));

		addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size_little_bit_larger,
				R.dimen.main_player_button_size_little_bit_larger,
				R.dimen.main_player_button_size_little_bit_larger, this));
		addCalculation(new OneDirectionCalculation(R.id.player_progress_bar,
				R.dimen.main_player_seek_bar_height, CalculationTypes.Height));

		addCalculation(new OneDirectionCalculation(R.id.player_audio_record_progress_bar,
				R.dimen.main_player_small_seek_bar_height, CalculationTypes.Height));

		addCalculation(new SimpleScaledCalculation(R.id.ui_podcast_player_skip_button,
				R.dimen.podcast_player_skip_button_height, R.dimen.podcast_player_skip_button_width, this));

		// ui_main_player_button_left_margin
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_button_left_margin,
				R.dimen.main_player_buttons_distance, CalculationTypes.Width) {

			// This entry's cached Width is applied as a left margin only; the right-margin entry
			// below uses the same dimension on the other side.
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int cached = getCached(CalculationTypes.Width);
				lp.leftMargin = cached;
			}
		});

		// ui_main_player_button_right_margin
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_button_right_margin,
				R.dimen.main_player_buttons_distance, CalculationTypes.Width) {

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int cached = getCached(CalculationTypes.Width);
				lp.rightMargin = cached;
			}
		});

		// The outermost buttons use a separate side distance, applied only to the left or the
		// right margin.
		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_most_left_button,
				R.dimen.main_player_buttons_sides_distance, CalculationTypes.Width) {

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int cached = getCached(CalculationTypes.Width);
				lp.leftMargin = cached;
			}
		});

		addCalculation(new OneDirectionCalculation(R.id.ui_main_player_most_right_button,
				R.dimen.main_player_buttons_sides_distance, CalculationTypes.Width) {

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int cached = getCached(CalculationTypes.Width);
				lp.rightMargin = cached;
			}
		});

		addCalculation(new SimpleScaledCalculation(R.id.player_play_button_layout,
				R.dimen.main_player_play_button_height, R.dimen.main_player_play_button_width, this));

		addCalculation(new SimpleScaledCalculation(R.id.player_next_button_layout,
				R.dimen.main_player_play_button_height, R.dimen.main_player_next_previous_button_width, this));

		// ui_podcast_next_margin
		addCalculation(new OneDirectionCalculation(R.id.ui_podcast_next_margin,
				R.dimen.main_player_next_margin, CalculationTypes.Width) {

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				// The same cached value sets both side margins.
				int margin = getCached(CalculationTypes.Width);
				lp.leftMargin = margin;
				lp.rightMargin = margin;

			}
		});

		addCalculation(new OneDirectionCalculation(R.id.ui_podcast_prev_margin,
				R.dimen.main_player_prev_margin, CalculationTypes.Width) {

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				int margin = getCached(CalculationTypes.Width);
				lp.leftMargin = margin;
				lp.rightMargin = margin;
			}
		});

		// Copies values already cached by three entries registered above, so it must stay after
		// them; a missing one is stored as -1.
		addCalculation(new TypedUiCalculation(R.id.player_play_controls_layout) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				put(CalculationTypes.Height,
						helper.get(R.id.ui_main_player_play_controls_height,
								CalculationTypes.Height));

				// Spans the full screen width rather than a scaled design width.
				put(CalculationTypes.Width, getScreenWidth());

				put(CalculationTypes.TopMargin,
						helper.get(R.id.ui_main_player_play_controls_top_margin,
								CalculationTypes.Height));

				put(CalculationTypes.BottomMargin,
						helper.get(R.id.ui_main_player_play_controls_bottom_margin,
								CalculationTypes.Height));
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				// The left and right margins are forced to 0.
				lp.setMargins(0, getCached(CalculationTypes.TopMargin), 0,
						getCached(CalculationTypes.BottomMargin));
			}
		});

		addCalculation(new TypedUiCalculation(R.id.player_text_layout) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Height and top margin follow the height ratio, width the width ratio.
				put(CalculationTypes.Height,
						helper.scaledHeightDimen(R.dimen.main_player_text_layout_height));

				put(CalculationTypes.Width,
						helper.scaledWidthDimen(R.dimen.main_player_text_layout_width));

				put(CalculationTypes.TopMargin,
						helper.scaledHeightDimen(R.dimen.main_player_text_layout_top_margin));
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
			}
		});

		addCalculation(new TypedUiCalculation(R.id.player_title_text_view) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				put(CalculationTypes.Height,
						helper.scaledHeightDimen(R.dimen.main_player_text_title_height));
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);

				// The font size is recomputed on every setup from the height ratio and cut to an
				// int, e.g. 20 px with a 1.5 factor gives 30. It is set in pixels, so no further
				// density scaling applies, and the view must be a TextView or the cast throws.
				int fontSize = (int) helper.scaledHeightDimen(R.dimen.main_player_text_title_font_size);
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		});

		addCalculation(new TypedUiCalculation(R.id.player_subtitle_text_view) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				put(CalculationTypes.Height,
						helper.scaledHeightDimen(R.dimen.main_player_text_subtitle_height));

				put(CalculationTypes.TopMargin,
						helper.scaledHeightDimen(R.dimen.main_player_text_subtitle_top_margin));
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);

				// Same scaling as the title font, from the subtitle size dimension.
				int fontSize = (int) helper.scaledHeightDimen(R.dimen.main_player_text_subtitle_font_size);
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		});

		// Registered like the others, but its ad-based numbers are only cached later, when cache
		// is called with a page.
		addCalculation(new MainPlayerAdsCalculation(R.id.admarvel_view_layout_background));

		addCalculation(new OneDirectionCalculation(R.id.ui_podcast_seek_controls_height,
				R.dimen.main_player_button_layout_width,
				CalculationTypes.Height));
	}

	/**
	 * Fractions of the display width used for the image sizes below; the minimized factors apply
	 * while minimizeMenory is true.
	 */
	public static final float LARGE_IMAGE_FACTOR = 1.0f;
	public static final float MEDIUM_IMAGE_FACTOR = 1.0f / 3.0f;
	public static final float MENU_IMAGE_FACTOR = 1.0f / 3.0f;

	public static final float LARGE_MINIMIZED_IMAGE_FACTOR = 0.5f;
	public static final float MEDIUM_MINIMIZED_IMAGE_FACTOR = 0.25f;
	public static final float MENU_MINIMIZED_IMAGE_FACTOR = 0.20f;

	/**
	 * Static caches shared by every instance. 0 means not yet computed, and clearImageSizes resets
	 * them to force recomputation.
	 */
	private static int largeImageSize = 0;
	private static int mediumImageSize = 0;
	private static int menuImageSize = 0;
	public static final int MAX_MEDIUM_IMAGE_SIZE = 300;
	public static final int MAX_MENU_IMAGE_SIZE = 250;
	/**
	 * Starts true and is not assigned anywhere else in this class, so the minimized factors are
	 * the ones in use.
	 */
	private static boolean minimizeMenory = true;

	/**
	 * The int division happens before the factor, so a 1920 px screen gives 128 and 1929 px still
	 * gives 128.
	 */
	public int getMinimalHeightForLargeImagesFromAtlas() {
		return (int) (getScreenHeight() / 15 * LARGE_IMAGE_FACTOR);
	}

	public void clearImageSizes() {
		largeImageSize = 0;
		mediumImageSize = 0;
		menuImageSize = 0;
	}

	/**
	 * Computed once from the display width and reused until clearImageSizes. With the minimized
	 * factor 0.5, 1080 px gives 540, while 1440 px gives 720 and is clamped to 550. A result of 0
	 * is recomputed on every call. It reads the display metrics, not the stored screen width
	 * Initialize uses.
	 */
	public static int getLargeImagesSize(Context context) {
		if (largeImageSize == 0) {
			if (minimizeMenory) {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * LARGE_MINIMIZED_IMAGE_FACTOR);

				if (t > MAX_LARGE_IMAGE_SIZE) {
					largeImageSize = MAX_LARGE_IMAGE_SIZE;
				} else {
					largeImageSize = t;
				}
			} else {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * LARGE_IMAGE_FACTOR);
				if (t > MAX_LARGE_IMAGE_SIZE) {
					largeImageSize = MAX_LARGE_IMAGE_SIZE;
				} else {
					largeImageSize = t;
				}
			}
		}
		return largeImageSize;
	}

	/**
	 * Same pattern with factor 0.25 and a 300 cap: 1080 px gives 270, and 1440 px gives 360,
	 * clamped to 300.
	 */
	public static int getMediumImagesSize(Context context) {
		if (mediumImageSize == 0) {
			if (minimizeMenory) {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * MEDIUM_MINIMIZED_IMAGE_FACTOR);

				if (t > MAX_MEDIUM_IMAGE_SIZE) {
					mediumImageSize = MAX_MEDIUM_IMAGE_SIZE;
				} else {
					mediumImageSize = t;
				}
			} else {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * MEDIUM_IMAGE_FACTOR);
				if (t > MAX_MEDIUM_IMAGE_SIZE) {
					mediumImageSize = MAX_MEDIUM_IMAGE_SIZE;
				} else {
					mediumImageSize = t;
				}
			}
		}
		return mediumImageSize;
	}

	/**
	 * Factor 0.20 and a 250 cap: 1080 px gives 216, and 1440 px gives 288, clamped to 250.
	 */
	public static int getMenuImagesSize(Context context) {
		if (menuImageSize == 0) {
			if (minimizeMenory) {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * MENU_MINIMIZED_IMAGE_FACTOR);

				if (t > MAX_MENU_IMAGE_SIZE) {
					menuImageSize = MAX_MENU_IMAGE_SIZE;
				} else {
					menuImageSize = t;
				}
			} else {
				int t = (int) (context.getResources().getDisplayMetrics().widthPixels * MENU_IMAGE_FACTOR);
				if (t > MAX_MENU_IMAGE_SIZE) {
					menuImageSize = MAX_MENU_IMAGE_SIZE;
				} else {
					menuImageSize = t;
				}
			}
		}
		return menuImageSize;
	}

	/**
	 * Main player ad area. Its size comes from the ad dimensions of a page passed to cache after
	 * registration. setupView applies the cached size and reads the bottom margin from the main
	 * player height entry each time.
	 */
	public static class MainPlayerAdsCalculation extends TypedUiCalculation {

		private boolean cached;

		public MainPlayerAdsCalculation(int resourceId) {
			super(resourceId);
			cached = false;
		}

		/**
		 * Does its work only once per instance: the flag is set even when page is null, so the
		 * first call decides. Example: a 320 x 50 ad has ratio 6.4, so a 1080 px screen gives a
		 * height of 168 (168.75 cut to an int).
		 */
		public void cache(UiCalculations helper, PageMaster page) {
			if (!cached) {
				if (page != null) {
					try {
						int adWidth = Integer.parseInt(page.getAdWidth());
						int adHeight = Integer.parseInt(page.getAdHeight());
						// Float division, so a zero ad height does not throw: the ratio becomes
						// infinite and the height 0, while a zero ad width makes the height
						// Integer.MAX_VALUE.
						final float ratio = (float) adWidth / adHeight;
						final int width = helper.getScreenWidth();
						final int height = (int) (width / ratio);
						put(CalculationTypes.Width, width);
						put(CalculationTypes.Height, height);
						put(CalculationTypes.BottomMargin,
								helper.get(R.id.ui_main_player_height, CalculationTypes.Height));
					} catch (Exception e) {
						// Something went wrong
						put(CalculationTypes.Width, helper.getScreenWidth());
						// Reached when parsing fails, e.g. on a non-numeric or null ad size. The
						// width becomes the full screen and the height WRAP_CONTENT (-2).
						put(CalculationTypes.Height,
								(float) ViewGroup.LayoutParams.WRAP_CONTENT);
						put(CalculationTypes.BottomMargin,
								helper.get(R.id.ui_main_player_height, CalculationTypes.Height));
					}
				}
				cached = true;
			}
		}

		@Override
		public void setupView(View view, UiCalculations helper) {
			final int width = getCached(CalculationTypes.Width);
			final int height = getCached(CalculationTypes.Height);
			// The bottom margin is looked up again here rather than taken from the cached
			// BottomMargin, so it follows the current main player entry.
			final int bottom = helper.get(R.id.ui_main_player_height,
					CalculationTypes.Height);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
					.getLayoutParams();

			lp.height = height;
			lp.width = width;
			lp.bottomMargin = bottom;
		}

	}

}
