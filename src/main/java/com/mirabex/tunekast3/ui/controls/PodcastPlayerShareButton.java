package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Share button of the episode player: opens the episode screen's share menu.
 */
public class PodcastPlayerShareButton extends UiControl {

    private RelativeLayout layout;
    private View button;

    public PodcastPlayerShareButton(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View parentView) {
        super.setupView(uiCalculations, parentView);
        layout = (RelativeLayout) parentView.findViewById(R.id.player_share_layout);
        button = parentView.findViewById(R.id.player_share_image_view);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PodcastPlayer) player).getEpisodeActivity().openShareMenu();
            }
        };
        button.setOnClickListener(listener);
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);

        uiCalculations.setup(R.id.ui_main_player_button_size, button);
        uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);
    }

    @Override
    public String getName() {
        return "Share button";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }
}
