/*
 * Handles the main screen's weather button: a click posts a request to the player's handler, which
 * broadcasts a local menu-item intent carrying the weather title and the station profile's weather
 * URL. The injected fields are filled by RoboGuice in initialize, using the context from
 * setContext, so setContext must come before initialize and initialize before any click. When the
 * data manager holds no station profile, a click does nothing.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Represents weather button on main screen
 * 
 */
public class MainPlayerWeatherButton extends UiControl {
    /**
     * Filled by RoboGuice.injectMembers in initialize and null before that.
     */
    @Inject private LocationProvider locationProvider;
    @Inject private WeatherHelper weatherHelper;
    @Inject private DataManager dataManager;
    /**
     * Used for injection, the title string and the broadcast manager, so it must be set before
     * initialize.
     */
    private Context context;
    private RelativeLayout layout;
    private View button;

    public MainPlayerWeatherButton(UiController player, int id) {
        super(player, id);
    }

    /**
     * Allows to setup context for weather button
     * 
     * @param context
     *            context activity context
     */
    public void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Allows to setup weather button with image for react state
     */
    public void setBackground(final Drawable drawable) {
        // Before setupView the button is null and the drawable is dropped; the view must be an
        // ImageView or the cast throws.
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
    }

    @Override public void initialize() {
        super.initialize();
        RoboGuice.injectMembers(context, this);
    }

    @Override public void setupView(final UiCalculations calc, View rootView) {
        super.setupView(calc, rootView);
        layout = (RelativeLayout) rootView.findViewById(R.id.player_weather_layout);
        button = rootView.findViewById(R.id.player_weather_image_view);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override public void onClick(View v) {
                // The click only posts the request, so the profile lookup and broadcast run later
                // on the handler's thread, not inside the listener.
                player.getHandler().post(requestWeatherRunnable);
            }
        };
        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);

        layout.setVisibility(View.VISIBLE);

        calc.setup(R.id.ui_main_player_button_layout_width_larger, layout);

        calc.setup(R.id.ui_main_player_button_size_larger, button);

    }

    /**
     * Kept as a field so every click posts the same Runnable instance.
     */
    private Runnable requestWeatherRunnable = new Runnable() {

        @Override public void run() {
            requestWeather();
        }
    };

    /** OnClick implementation for the weather button */
    private void requestWeather() {
        StationProfile stationProfile = dataManager.getStationProfile();
        if (stationProfile != null) {
            Intent intentWeatherMenuItem = new Intent();
            intentWeatherMenuItem.setAction("com.mirabex.KZENFM.menuItemClicked");
            intentWeatherMenuItem.putExtra("com.mirabex.KZENFM.USE_NAME", true);
            intentWeatherMenuItem.putExtra("com.mirabex.KZENFM.menuItemExtras",
                MenuActions.WEATHER_MENU_NAME);
            intentWeatherMenuItem.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME",
                MenuActions.EVENT_WEATHER);

            intentWeatherMenuItem.putExtra("nxt_scrn_title",
                context.getString(R.string.weather_title));
            intentWeatherMenuItem.putExtra("nxt_scrn_url",
                stationProfile.getWeatherUrl());
            // LocalBroadcastManager delivers only to receivers registered within this app's
            // process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentWeatherMenuItem);

        }
    }

    @Override public String getName() {
        return "Weather controller";
    }

    @Override public HashMap<String, View> listUsedViews() {
        // A new map is built on each call; its values stay null until setupView has run.
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("layout", layout);
        map.put("button", button);
        return map;
    }
}
