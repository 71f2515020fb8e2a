/*
 * Shows the current episode's title and description in two text views, and swaps them for a
 * buffering percentage while the media player reports buffering. Episode changes come from a
 * listener registered with PodcastAppPlayer in setupView, and player messages arrive in onMessage
 * keyed by extra code. Both paths only update the shared fields currentTitle, currentSubtitle,
 * bufferingPercent, isBuffering and isPlayOrStop, then post updateTitleRunnable to the player's
 * handler, which writes the text views. The same handler shows a stream error dialog on code 100
 * unless in car mode, and dismisses it on codes 10, 300 and 301 or when its OK button is pressed.
 */
package com.mirabex.tunekast3.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

public class PodcastAppCurrentTextControl extends UiControl {

    private ViewGroup textLayoout;
    private TextView titleTextView;
    private TextView subtitleTextView;

    /**
     * Registered as the episode-changed listener; it runs with the new DownloadItem as its
     * parameter.
     */
    private RunnableWithParams<DownloadItem> currentSliderListener;

    /**
     * Written by the episode listener and read by updateTitle on the handler.
     */
    protected String currentTitle = "";
    protected String currentSubtitle = "";
    /**
     * A value of -1 means buffering started with unknown progress and shows as 0%; values above
     * 100 are shown as 100%.
     */
    private int bufferingPercent = 0;
    private boolean isBuffering = false;
    /**
     * Set by codes 10 and 30 and cleared only by code 50. While true, the title is shown even if
     * code 40 marks buffering.
     */
    private boolean isPlayOrStop = false;

    /**
     * Non-null only while the dialog is up; cleared by hideErrorRunnable and by the dismiss
     * listener.
     */
    private AlertDialog errorDialog;


    public PodcastAppCurrentTextControl(UiController player, int ui_control_id) {
        super(player, ui_control_id);

        this.currentSliderListener = new RunnableWithParams<DownloadItem>() {
            @Override
            public void run() {
                DownloadItem episode = getParam();

                // An episode is accepted when its title or its description is non-empty. Both are
                // copied, so one of them may still be empty. getEpisode() must not return null
                // here.
                if (episode != null && (!TextUtils.isEmpty(episode.getEpisode().getEpisodeTitle()) || !TextUtils.isEmpty(episode.getEpisode().getEpisodeDescription()))) {
                    currentTitle = episode.getEpisode().getEpisodeTitle();
                    currentSubtitle = episode.getEpisode().getEpisodeDescription();
                    // The text views are changed through the handler rather than on the caller's
                    // thread.
                    player.getHandler().post(updateTitleRunnable);
                }
            }
        };
    }

    @Override
    public void setupView(UiCalculations calculations, View uiRoot) {
        super.setupView(calculations, uiRoot);

        textLayoout = (ViewGroup) uiRoot.findViewById(R.id.player_text_layout);
        titleTextView = (TextView) textLayoout.findViewById(R.id.player_title_text_view);
        subtitleTextView = (TextView) textLayoout.findViewById(R.id.player_subtitle_text_view);

        calculations.setup(R.id.player_text_layout, textLayoout);
        calculations.setup(R.id.player_title_text_view, titleTextView);
        calculations.setup(R.id.player_subtitle_text_view, subtitleTextView);

        // Only a PodcastAppPlayer delivers episode changes; with any other player the text changes
        // only through messages.
        if (player instanceof PodcastAppPlayer) {
            ((PodcastAppPlayer) player).registerEpisodeChangedListener(currentSliderListener);
        }

        // The parent of the text layout must be a RelativeLayout, or the cast fails.
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)textLayoout.getLayoutParams());
        // The scaled dimension is truncated to whole pixels by intValue, for example 12.7 becomes
        // 12.
        params.topMargin = Float.valueOf(calculations.scaledHeightDimen(R.dimen.real_podcastapp_player_text_layout_top_margin)).intValue();
    }

    private void updateTitle() {
        // Example: code 50 (isPlayOrStop false, percent -1) shows "0%"; code 40 with 45 then shows
        // "45%"; code 40 with 100 clears isBuffering and the title returns.
        if (isPlayOrStop || !isBuffering) {
            // not buffering - show current title and sub-title
            setText(currentTitle, currentSubtitle);
        } else {
            // buffering
            if(bufferingPercent >= 0) {
                if (bufferingPercent > 100)
                {
                    bufferingPercent = 100;
                }
                // The percentage takes the title slot and the subtitle is blanked.
                setText(bufferingPercent + "%", "");
            } else {
                // Negative values, such as the -1 set by code 50, display as "0%".
                setText("0%", "");
            }
        }
    }

    protected Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitle();
        }
    };

    @Override
    public void onMessage(int category, int extra_code, final Bundle extra_data) {
        super.onMessage(category, extra_code, extra_data);

        switch (extra_code) {
            // First play event: hides any error dialog and restores the title and subtitle.
            case 10:
            {
                // we will hide error dialog when we will get first play event
                player.getHandler().post(hideErrorRunnable);
                isPlayOrStop = true;
                isBuffering = false;
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            // Restores the title without touching the error dialog.
            case 30:
            {
                // set back current title and sub-title
                isPlayOrStop = true;
                isBuffering = false;
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            // Bundle.getInt returns 0 for a missing key, which would show "0%"; extra_data itself
            // must not be null.
            case 40:
            {
                // show buffering progress until it reaches 100
                bufferingPercent = extra_data.getInt(MediaPlayerService.BUFFER_PERCENT);
                if (bufferingPercent >= 100) {
                    isBuffering = false;
                } else {
                    // buffering
                    isBuffering = true;
                }
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            // Resets isPlayOrStop so that later code 40 percentages are displayed.
            case 50:
            {
                // start buffering with unknown progress
                isPlayOrStop = false;
                isBuffering = true;
                bufferingPercent = -1;
                player.getHandler().post(updateTitleRunnable);
                break;
            }
            case 100:
            {
                player.getHandler().post(showErrorRunnable);
                break;
            }
            // These codes only hide the error dialog and leave the text untouched.
            case 300:
            case 301:
            {
                // we will hide error dialog with non-play or stop events too!
                player.getHandler().post(hideErrorRunnable);
                break;
            }
            default:
                break;
        }
    }

    public void setTitle(String title)
    {
        titleTextView.setText(title);
    }

    public void setSubtitle(String subtitle)
    {
        subtitleTextView.setText(subtitle);
    }

    /**
     * These setters write the views immediately, unlike message handling, which goes through the
     * handler.
     */
    public void setText(String title, String subtitle)
    {
        setTitle(title);
        setSubtitle(subtitle);
    }

    private Runnable showErrorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (this)
            {

                // In car mode no dialog is created at all, and the error is dropped silently.
                boolean isCarMode = AutoHelper.isCarMode(player.getView().getContext());
                if (!isCarMode) {
                    // Only one dialog at a time; a second error while it is up is logged instead.
                    if (errorDialog == null) {
                        errorDialog = new AlertDialog.Builder(player.getView().getContext())
                                .setTitle(R.string.stream_error_title)
                                .setMessage(R.string.stream_error_message)
                                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK posts the hide step, which dismisses the dialog and
                                        // clears the field.
                                        player.getHandler().post(hideErrorRunnable);
                                    }
                                })
                                .create();

                        // Clears the field on any dismissal, including ones that bypass
                        // hideErrorRunnable, so the next error can open a new dialog.
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                synchronized (PodcastAppCurrentTextControl.this) {
                                    errorDialog = null;
                                }
                            }
                        });

                        errorDialog.show();
                    } else {
                        LogFactory.get().e(MainPlayerCurrentText.class, "Need to show Stream connection error, but looks like dialog already on screen");
                    }
                }
            }
        }
    };

    private Runnable hideErrorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (this)
            {
                // The null check makes repeated hides do nothing; dismiss also fires the dismiss
                // listener, which nulls the field again.
                if (errorDialog != null)
                {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
        }
    };

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> result = new HashMap<String, View>();
        result.put("Root layout", textLayoout);
        result.put("Title text", titleTextView);
        result.put("Subtitle text", subtitleTextView);
        return result;
    }

    @Override
    public String getName() {
        return "Current playing Text";
    }
}
