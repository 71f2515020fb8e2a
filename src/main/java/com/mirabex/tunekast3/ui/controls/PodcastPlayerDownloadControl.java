/*
 * Shows a download button for the player's current item and a circular progress view while that
 * item downloads. A click on the button adds the item to the player's downloader, and a click on
 * the progress view removes it by id. A click on the surrounding layout picks one of these from
 * the button's state. The three show methods switch between the not-started, in-progress and
 * complete looks, and setupView ends in the complete look.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class PodcastPlayerDownloadControl extends UiControl {
    private View button;
    private View progressBackground;
    private CircleProgressView progressView;
    private RelativeLayout layout;

    public PodcastPlayerDownloadControl(UiController player, int controlId) {
        super(player, controlId);
    }

    /**
     * Queues the PodcastPlayer's current download item with its downloader.
     */
    private void downloadCurrent() {
        PodcastPlayer podcastPlayer = (PodcastPlayer)this.player;
        podcastPlayer.getDownloader().addItem(podcastPlayer.getDownloadItem());
    }

    /**
     * Removes by the item's id, so getDownloadItem must return an item here.
     */
    private void cancelCurrent() {
        PodcastPlayer podcastPlayer = (PodcastPlayer)this.player;
        podcastPlayer.getDownloader().removeItem(podcastPlayer.getDownloadItem().getId());
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View v) {
        super.setupView(uiCalculations, v);

        layout = (RelativeLayout)v.findViewById(R.id.player_download_layout);
        button = v.findViewById(R.id.player_download_image_view);
        progressBackground = v.findViewById(R.id.player_download_loading_background);
        progressView = (CircleProgressView)v.findViewById(R.id.player_downloads_progress_view);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               downloadCurrent();
            }
        });

        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCurrent();
            }
        });

        // The whole layout acts as a tap target. A disabled button, as in the complete look, makes
        // the tap do nothing; otherwise a visible button starts a download and a hidden one
        // cancels it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.isEnabled()) {
                    if (button.getVisibility() == View.VISIBLE) {
                        downloadCurrent();
                    } else {
                        cancelCurrent();
                    }
                }
            }
        });

        layout.setVisibility(View.VISIBLE);

        progressView.setColor(v.getResources().getColor(R.color.color_main_red));
        // A max of 100 matches the percent value passed to showDownloadInProgress.
        progressView.setMaxValue(100);

        uiCalculations.setup(R.id.ui_main_player_button_size_larger, button);
        uiCalculations.setup(R.id.ui_main_player_button_size_larger, progressBackground);
        uiCalculations.setup(R.id.ui_main_player_button_size_larger, progressView);

        uiCalculations.setup(R.id.ui_main_player_button_layout_width_larger, layout);
        uiCalculations.setup(R.id.ui_main_player_button_left_margin, layout);

        // Starts in the complete look, with the button disabled, until another show method is
        // called.
        showDownloadComplete();
    }

    public String getName() {
        return "Downloads controller";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<>();
        views.put("layout", layout);
        views.put("button", button);
        views.put("progress", progressView);
        return views;
    }

    public void showDownloadNotStarted() {
        this.button.setEnabled(true);
        this.button.setVisibility(View.VISIBLE);
        this.progressBackground.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the progress view's space in the layout while it is
        // hidden.
        this.progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * progressPercent is expected on the 0 to 100 scale given to setMaxValue in setupView.
     */
    public void showDownloadInProgress(float progressPercent) {
        this.button.setEnabled(true);
        this.button.setVisibility(View.GONE);
        this.progressBackground.setVisibility(View.VISIBLE);
        this.progressView.setVisibility(View.VISIBLE);

        this.progressView.setProgress(progressPercent);
    }

    /**
     * The button stays visible but disabled, which also makes taps on the layout do nothing.
     */
    public void showDownloadComplete() {
        this.button.setEnabled(false);
        this.button.setVisibility(View.VISIBLE);
        this.progressBackground.setVisibility(View.GONE);
        this.progressView.setVisibility(View.INVISIBLE);
    }
}
