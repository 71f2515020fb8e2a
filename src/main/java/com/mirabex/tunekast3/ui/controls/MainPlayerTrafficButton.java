/*
 * Wires the main screen's traffic button and its surrounding layout to open a traffic screen for
 * whatever URL was last given to setTrafficUrl. setupView finds both views, gives them one shared
 * click listener, shows the layout and sizes both, adding a left margin when the player is a radio
 * or podcast app player that reports weather support. setBackground takes effect only once
 * setupView has found the image view.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Represents traffic button on main screen
 * 
 */
public class MainPlayerTrafficButton extends UiControl {

    private RelativeLayout layout;
    private View button;

    /**
     * Read at click time, so a URL set after setupView still applies to the next click; if none
     * was set, the extra carries null.
     */
    private String trafficUrl;

    /**
     * @see {@link UiControl#UiControl(UiController, int)}
     */
    public MainPlayerTrafficButton(UiController player, int id) {
        super(player, id);
    }

    /**
     * Allows to setup traffic button with image for react state
     */
    public void setBackground(Drawable drawable) {
        // Before setupView the button is null and the drawable is dropped; the view must be an
        // ImageView or the cast throws.
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
    }

    /**
     * Sets the url which the traffic button refers to.
     * 
     * @param trafficUrl
     *            url to page where traffic info fetched from
     */
    public void setTrafficUrl(String trafficUrl) {
        this.trafficUrl = trafficUrl;
    }

    /**
     * @see com.mirabex.tunekast3.ui.UiControl#setupView(com.mirabex.tunekast3.utils.calculations.UiCalculations, android.view.View)
     */
    @Override public void setupView(final UiCalculations calulations, View rootView) {
        super.setupView(calulations, rootView);
        layout = (RelativeLayout) rootView.findViewById(R.id.player_traffic_layout);
        button = rootView.findViewById(R.id.player_traffic_image_view);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override public void onClick(View v) {

                Intent intent = new Intent();
                // The intent names the activity class and this app's package explicitly before
                // openActivity launches it with the layout's context.
                intent.setClass(layout.getContext(), TrafficActivity.class);
                intent.putExtra("nxt_scrn_url", trafficUrl);
                intent.setPackage(layout.getContext().getPackageName());
                MirabexAppUtils.openActivity(layout.getContext(), TrafficActivity.class, intent);

            }
        };

        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);

        layout.setVisibility(View.VISIBLE);

        calulations.setup(R.id.ui_main_player_button_layout_width_larger, layout);

        calulations.setup(R.id.ui_main_player_button_size_larger, button);

        // Players of any other type, and ones without weather support, get no left margin on the
        // layout.
        if (player instanceof RadioPlayer) {
            if (((RadioPlayer) player).isSupportWeather()) {
                calulations.setup(R.id.ui_main_player_button_left_margin, layout);
            }
        } else if (player instanceof PodcastAppPlayer) {
            if (((PodcastAppPlayer) player).isSupportWeather()) {
                calulations.setup(R.id.ui_main_player_button_left_margin, layout);
            }
        }
    }

    @Override public String getName() {
        return "Traffic controller";
    }

    @Override public HashMap<String, View> listUsedViews() {
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("layout", layout);
        map.put("button", button);
        return map;
    }
}
